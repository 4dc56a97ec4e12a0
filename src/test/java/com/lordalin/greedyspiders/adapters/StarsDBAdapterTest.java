/*
 * Checks the stars store on an emptied store. Each level keeps its best count, each scenario sums
 * those bests, and deleteAll empties everything.
 */
package com.lordalin.greedyspiders.adapters;

import static org.junit.Assert.assertEquals;

import com.lordalin.greedyspiders.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarsDBAdapterTest {

	private StarsDBAdapter db;

	@Before
	public void setUp() throws Exception {
		// Empties the stars store first, so the counts below start from zero.
		Host.dropStarsStore();
		db = StarsDBAdapter.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void keepsTheBestStarsOfALevelAndSumsThemPerScenario() {
		db.saveStar("time_to_eat", 1, 2);
		db.saveStar("time_to_eat", 1, 1);
		db.saveStar("time_to_eat", 2, 3);
		db.saveStar("time_to_eat", 1, 3);
		db.saveStar("wild_hills", 1, 1);

		// time_to_eat keeps level 1's best of 3 (saved after a 2 and a 1) plus level 2's 3, so
		// 3+3=6. wild_hills's 1 makes the total 7. A scenario with no rows sums to 0.
		assertEquals(6, db.getStarsInScenario("time_to_eat"));
		assertEquals(2, db.getLastUnlockLevelInScenario("time_to_eat"));
		assertEquals(7, db.getTotalStars());
		assertEquals(Integer.valueOf(3), db.fetchAllStars().get("time_to_eat").get(1));
		assertEquals(0, db.getStarsInScenario("dry_escape"));

		db.deleteAll();
		assertEquals(0, db.getTotalStars());
	}
}
