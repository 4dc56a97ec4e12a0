// Stand-in for the Android License Verification Library's Obfuscator, written for this project:
// a marker for what ServerManagedPolicy is given; nothing is obfuscated.
package com.android.vending.licensing;

public interface Obfuscator {
}
