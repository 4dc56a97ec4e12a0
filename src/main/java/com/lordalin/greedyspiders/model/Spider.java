package com.lordalin.greedyspiders.model;

import android.graphics.PointF;

import com.lordalin.greedyspiders.enums.SpiderType;
import com.lordalin.greedyspiders.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.FadeInModifier;
import org.anddev.andengine.entity.modifier.FadeOutModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.PathModifier;
import org.anddev.andengine.entity.modifier.RotationModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.jgrapht.GraphPath;
import org.jgrapht.Graphs;
import org.jgrapht.alg.DijkstraShortestPath;

/**
 * Every spider controls its own iteligence and logics:
 * the distance is used to know the shortest path.
 */
public class Spider extends NodeTaker{

	//****************************************
	// VARIABLES
	//****************************************
    private PointF fromPoint;
    private PointF toPoint;
    public float x;
	public float y;
    
	public AnimatedSprite sprite;
    public SpiderAction spiderAction;
    public SpiderType type;
    public float angle;
    
    /** Just a basic walking counter for the spiders */
    public static int MOVING_COUNTER = 0;
    public static final float WALK_TIME = 1;
	
	
	//****************************************
	// CONSTRUCTOR
	//****************************************
	/**
	 * Spider constructor
	 * @param node
	 * @param type
	 */
	public Spider(Node node, SpiderType type){
		this.node = node;
		this.angle = 0;
		this.x = node.x;
		this.y = node.y;
		this.type = type;
	}
    
	
	//****************************************
	// METHODS
	//****************************************
	/**
	 * @return		TRUE if it goes to right, false othercase.
	 */
	public boolean goToRight(){
		// Reads the points set by changeNode, so it only has meaning after the first move. A
		// purely vertical move (equal x) counts as not going right.
		return this.toPoint.x - this.fromPoint.x > 0 ? true : false;
	}

	/**
	 * Attaches some over textures
	 * @param texRegSparks
	 * @param texRegVein
	 */
	public void addOverLayers(TiledTextureRegion texRegSparks, TextureRegion texRegVein){
		float ySparks = 0;
		float xVein = 0;
		float yVein = 0;
		// Centers the sparks tile over the body: a base width of 80 and a tile width of 40 give x
		// = 20.
		float xSparks = sprite.getBaseWidth() / 2 - (texRegSparks.getTileWidth() / 2);
		// Offsets are per type. A type not listed here keeps zero for the sparks y and for the
		// vein position.
		if (type == SpiderType.BLACK_WIDOW){
			ySparks = Tools.dipToPixel(-20);
			xVein = Tools.dipToPixel(27);
			yVein = Tools.dipToPixel(20);
		}else if (type == SpiderType.CORN){
			ySparks = Tools.dipToPixel(-20);
			xVein = Tools.dipToPixel(27);
			yVein = Tools.dipToPixel(20);
		}else if (type == SpiderType.EVIL){
			ySparks = Tools.dipToPixel(-20);
			xVein = Tools.dipToPixel(26);
			yVein = Tools.dipToPixel(32);
		}
		// This handles the blinking actions with two opened or half opened eyes
		Sprite blinkCeroSprite = new Sprite(0,0,this.type.texRegBlink0);
		blinkCeroSprite.setAlpha(0);
		sprite.attachChild(blinkCeroSprite);
		Sprite blinkOneSprite = new Sprite(0,0,this.type.texRegBlink1);
		blinkOneSprite.setAlpha(0);
		sprite.attachChild(blinkOneSprite);
		// This handles the angry actions with some sparks on their foreheads
		AnimatedSprite angrySparks = new AnimatedSprite(xSparks,ySparks,texRegSparks);
		angrySparks.setAlpha(0);
		sprite.attachChild(angrySparks);
		// This handles the spiders heartbeat with a visible vein that appear and disapear
		Sprite veinSprite = new Sprite(xVein,yVein,texRegVein);
		veinSprite.setAlpha(0);
		sprite.attachChild(veinSprite);
	}

	/**
	 * 
	 * @param newNode
	 */
	public void changeNode(final Node newNode){
		// Raised for every move and lowered in the walk listener, so it stays above zero while any
		// spider is still walking.
		MOVING_COUNTER++;
		
		// Both points are shifted by half the base size so that placing the sprite's top-left
		// corner there puts its center on the node.
		this.fromPoint = new PointF(this.node.x - this.sprite.getBaseWidth() / 2,this.node.y - this.sprite.getBaseHeight() / 2 );
		this.toPoint = new PointF(newNode.x - this.sprite.getBaseWidth() / 2,newNode.y - this.sprite.getBaseHeight() / 2);
		/* Change the taker's nodes */
		this.node.taker = null;		//(routine clean)
		newNode.taker = this;			//take the new node
		this.node = newNode;			//spider move action

		// getting the difference
		float difx = this.toPoint.x - this.fromPoint.x;
		float dify = this.toPoint.y - this.fromPoint.y;
		
		PathModifier.Path path = new PathModifier.Path(2); //starts point + end point
		path.to(this.fromPoint.x, this.fromPoint.y);
		path.to(this.toPoint.x, this.toPoint.y);
		
		// atan gives -90..90, so 90 + atan lies in 0..180, and 180 is added when moving right.
		// Moving left on a level line gives 90, moving right gives 270 and straight up gives 180.
		final float prevAngle = this.angle;
		// getting the angle of the difference
		this.angle =  (difx >= 0 ? 180 : 0) +
				(90 + (float) Math.toDegrees(Math.atan(dify/difx)));
		// for rotating the sprite to face the prey
		float difAngle = (this.angle - prevAngle) % 360;
		// Java's % keeps the sign, so difAngle lies in (-360, 360). When its size is 180 or more
		// it is wrapped by 360 so the turn takes the short way. From 10 to 350, the 340 becomes
		// -20 and the stored angle is -10, so angle is not kept inside 0..360.
		if (difAngle != difAngle % 180){
			if (difAngle < 0){
				difAngle += 360;
			}else {
				difAngle -= 360;
			}
		}
		this.angle = prevAngle + difAngle;
		
		// The turn takes a fifth of WALK_TIME (0.2 s), and the sequence plays it before the 1 s
		// path move, so a step lasts 1.2 s.
		RotationModifier rotationModifier = new RotationModifier(WALK_TIME/5,prevAngle,this.angle);
		rotationModifier.setRemoveWhenFinished(true);
		
		// moving the spider
		PathModifier pathModifier = new PathModifier(WALK_TIME,path);
		rotationModifier.setRemoveWhenFinished(true);

		// setting the walking animation
		HashMap<Integer,Object> movingProperties = SpiderBehavior.getWalkingFrames(this);
		makeAnimation(movingProperties);
		
		SequenceEntityModifier walkModifier = new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
			
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				
			}
			
			// Runs once both modifiers end and balances the increment at the start of this method.
			public void onModifierFinished(IModifier<IEntity> pModifier,final IEntity pItem) {
				Spider.MOVING_COUNTER--;
				sprite.stopAnimation(0); // set the 'static' spider
			}
		},rotationModifier,pathModifier);
		walkModifier.setRemoveWhenFinished(true);
		sprite.registerEntityModifier(walkModifier);
	}

	/**
	 * Spidermen's iddle animations.
	 * @return the action started, or null if none.
	 */
	public SpiderAction makeIdleAnimation(){
		SpiderAction actionDone = null;
		
		//Let's blink if it's not blinking already
		if(this.spiderAction != SpiderAction.BLINKING && MathUtils.random(0,10) <= 8 ){
			this.spiderAction = SpiderAction.BLINKING;
			Sprite blinkCeroSprite = (Sprite) this.sprite.getChild(0);
			Sprite blinkOneSprite = (Sprite) this.sprite.getChild(1);
			
			// Eyes 0 are fully shown from 0.1 s to 0.31 s and gone at 0.41 s. Eyes 1 are fully
			// shown only from 0.2 s to 0.21 s and gone at 0.31 s.
			SequenceEntityModifier blinkCeroModifier = new SequenceEntityModifier(
					new FadeInModifier(0.1f),
					new DelayModifier(0.21f),
					new FadeOutModifier(0.1f));
			blinkCeroModifier.setRemoveWhenFinished(true);
			blinkCeroSprite.registerEntityModifier(blinkCeroModifier);
			
			SequenceEntityModifier blinkOneModifier = new SequenceEntityModifier(
					new IEntityModifier.IEntityModifierListener() {
						
						public void onModifierStarted(IModifier<IEntity> pModifier,
								IEntity pItem) {}
						
						public void onModifierFinished(IModifier<IEntity> pModifier,
								IEntity pItem) {
							// Cleared when the second sprite ends at 0.31 s, letting the next call
							// blink again while the first sprite is still fading out.
							Spider.this.spiderAction = null;
						}
					},
					new DelayModifier(0.1f),
					new FadeInModifier(0.1f),
					new DelayModifier(0.01f),
					new FadeOutModifier(0.1f));
			blinkOneModifier.setRemoveWhenFinished(true);
			blinkOneSprite.registerEntityModifier(blinkOneModifier);
			
			actionDone = SpiderAction.BLINKING;
		}else if (!this.sprite.isAnimationRunning()){
			// other kind of animation, for instance: LICKING
			HashMap<Integer,Object> lickingProperties = SpiderBehavior.getLickingFrames(this);
			makeAnimation(lickingProperties);
			
			actionDone = SpiderAction.LICKING;
		}
		
		// Null when neither a blink nor a lick was started.
		return actionDone;
	}
	
	/**
	 * 
	 * @param properties
	 */
	private void makeAnimation(HashMap<Integer,Object> properties ){
		
		// Types with no frames for an action get a map without indexes and no animation. This
		// holds for any type other than BLACK_WIDOW and CORN, for both angry and licking.
		if (!properties.containsKey(SpiderBehavior.MKEY_FRAME_INDEXES)) return;
		
		long[] duration 		= (long[]) properties.get(SpiderBehavior.MKEY_FRAME_DURATIONS);
		int[]  frames 			= (int[]) properties.get(SpiderBehavior.MKEY_FRAME_INDEXES);
		// Repeat -1 loops forever and 0 plays once, as set in SpiderBehavior.
		int repeatStyle 		= (Integer) properties.get(SpiderBehavior.MKEY_FRAME_REPEAT);
		
		this.sprite.animate(duration, frames, repeatStyle);
	}
	
	/** 
	 * Makes some alpha changes for red sparks on the forehead and
	 * it makes a small angry animation before it attacks the prey
	 */
	public void registerAngryModifier(){
		
		// First turns the sprite upright over 0.3 s. The angry frames, sparks and vein start only
		// once that turn ends. The angle field is left as it was.
		this.sprite.registerEntityModifier(new RotationModifier(0.3f,this.sprite.getRotation(),0f, new IEntityModifier.IEntityModifierListener() {
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				
				HashMap<Integer,Object> properties = SpiderBehavior.getAngryFrames(Spider.this);
				makeAnimation(properties);
				
				AnimatedSprite angrySparksSprite = (AnimatedSprite) Spider.this.sprite.getChild(2);
				// Sparks fade in over 0.3 s, stay 1 s and fade out over 0.3 s, 1.6 s in all. That
				// is close to the 9 x 180 ms = 1.62 s of their frame animation, which ends back on
				// frame 0.
				angrySparksSprite.registerEntityModifier(new SequenceEntityModifier(new AlphaModifier(0.3f, 0.0f,1.0f),
								  new DelayModifier(1.0f),
								  new AlphaModifier(0.3f, 1.0f,0.0f)));
				
				long[] angryDuration = new long[] {180,180,180,180,180,180,180,180,180};
				int frames[] = new int[] {0,1,2,3,2,1,2,1,0};
				angrySparksSprite.animate(angryDuration, frames, 0);
				
				Sprite veinSprite = (Sprite) Spider.this.sprite.getChild(3);
				
				// Four stages over 1.4 s read as a beat: grow in, shrink to 0.6 while dimming,
				// swell back, then fade out while shrinking to 0.2.
				SequenceEntityModifier beatSeq = new SequenceEntityModifier(
						new ParallelEntityModifier(new AlphaModifier(0.3f, 0.0f, 1.0f),new ScaleModifier(0.3f, 0.0f, 1.0f)),
						new ParallelEntityModifier(new AlphaModifier(0.3f, 1.0f, 0.3f),new ScaleModifier(0.3f, 1.0f, 0.6f)),
						new ParallelEntityModifier(new AlphaModifier(0.3f, 0.3f, 1.0f),new ScaleModifier(0.3f, 0.6f, 1.0f)),
						new ParallelEntityModifier(new AlphaModifier(0.5f, 1.0f, 0.0f),new ScaleModifier(0.5f, 1.0f, 0.2f)));
				veinSprite.registerEntityModifier(beatSeq);
			}
		}));
	}
	
	/**
	 * Returns a list of nodes between this node and a target node.
	 * @param destinyNode
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Node> getShortestPath(Node destinyNode) {
		// The list holds both end nodes and is empty when no path exists.
		Level level = LevelsHandler.getLoadedLevel();
		DijkstraShortestPath<Node, Edge> dsp = new DijkstraShortestPath<Node, Edge>(level.graph, node, destinyNode);
		GraphPath<Node,Edge> gp = dsp.getPath();
		return gp != null ? Graphs.getPathVertexList(gp) : new ArrayList<Node>();
	}

	/**
	 * Select the "next node" to go, the next path in the graph. The process depends on
	 * the spider type:
	 * Black Widow 	- It cares about the positions of the bugs.
	 * Corn 		- Its a servant, never thinks nor moves smart
	 * Evil 		- Its totally smart, only cares about catching bug as fast as it can
	 * @return		Node with the best next node to go
	 */
	public Node findBestNode(){
		// May return null when no move is found.
		Node nextNode;
		if (type == SpiderType.CORN){
			nextNode = findBestNodeToCorn();
		}else {
			nextNode = findBestNodeToSmart();
		}
		return nextNode;
	}

	/**
	 * Is supposed to be the smart way to catch bugs. The algorithm takes two main
	 * stages to take decisions. In the first one the spider checks if it has any bug
	 * closer, in that case it go straight to the bug. In the second one the spider
	 * finds all different paths to all different preys and creates the list of those paths.
	 * Every path has a different node which leads to the prey in the first node.
	 */
	private Node findBestNodeToSmart(){
		
		Level level = LevelsHandler.getLoadedLevel();
		Integer sizeBestPaths = null;
		Node spiderNode = this.node;
		Node bestNextNode = null;
		
		// Let's find if the closest preys around are bugs
		List<Node> neighborNodes = Graphs.neighborListOf(level.graph,spiderNode);	
		List<Node> preyNodes = new ArrayList<Node>();
		// BLACK_WIDOW weighs every prey, while EVIL weighs only bugs, so decoys never enter
		// preyNodes for it. CORN never reaches here.
		for (Prey targetPrey:level.preys){
			// checks if its a close BUG
			if (type == SpiderType.BLACK_WIDOW || (type == SpiderType.EVIL && targetPrey instanceof Bug)){
				if (neighborNodes.contains(targetPrey.node)){	
					bestNextNode = targetPrey.node;		// Bug found! the spider knows :3
					break;
				}else {
					preyNodes.add(targetPrey.node);		// Not adjacent, we keep the node for the shortest path
				}
			}
		}
		// If the prey node is not found, maybe we can found a checkmate
		if (bestNextNode == null){
			// Checkmate nodes are only taken when adjacent to the spider.
			List<Node> checkmateNodes = getCheckmateNodes(level,preyNodes);
			for (Node checkmateNode:checkmateNodes){
				if (neighborNodes.contains(checkmateNode)){
					bestNextNode = checkmateNode;
					break;
				}
			}
			
			if (bestNextNode != null) return bestNextNode; 	// If checkmate found, we follow its path
			
			// So, we have no way to defines the closest preys here
			
			// Creating a temporal list with all potential spiders & bugs
			List<Node> allBugsNodes = new ArrayList<Node>();
			// Every spider node, this spider's own included, and every prey node are blocked. The
			// helper skips the spider's node and the current target.
			for (Spider spider:level.spiders) allBugsNodes.add(spider.node);
			allBugsNodes.addAll(preyNodes);
			List<List<Node>> selectedPaths = new ArrayList<List<Node>>();
			
			// Find a path to every prey avoiding the other spiders and bugs
			List<Node> pathNodes;
			// The break for EVIL relies on level.preys listing all bugs before any decoy. A decoy
			// earlier in the list would hide the bugs after it.
			for (Prey targetPrey:level.preys){
				// If the spider is Evil, it only goes to individual preys (not decoys)
				if (type == SpiderType.EVIL && targetPrey instanceof Decoy) break; // that means it already tested all bugs, now only decoys left.
				
				GraphPath<Node,Edge> gp = getGraphPathWithDiscardedNodes(level,spiderNode,targetPrey.node,allBugsNodes);
				if (gp == null) continue; // the path's not found
				pathNodes = Graphs.getPathVertexList(gp);

				// A single-node path means the spider already stands on the prey.
				if (pathNodes == null || pathNodes.size() < 2) continue; //non-reachable node
				
				// We keep every reachable path
				if (sizeBestPaths == null || pathNodes.size() <= sizeBestPaths){
					
					selectedPaths.add(pathNodes);
				}
			}
			
			
			// Now we start a completely new algorithm to find the best way of selecting the NEXT node to go btw!
			
			// re-generating the paths till find a unique node here
			HashMap<Node,List<Node>> discardedMap = new HashMap<Node,List<Node>>();
			// For each path, the node of its first step is banned for that prey on top of earlier
			// bans, and the search runs again. A new path no longer than the one it came from is
			// appended and later gets its own first step banned. This leaves several paths per
			// prey with different first steps. A first step already banned for that prey ends the
			// whole loop, not just this path.
			if (!selectedPaths.isEmpty()){
				int idx=0;
				while(true){
					List<Node> path = selectedPaths.get(idx);
					if (path.size() <= 1) continue; // never should happen
					
					Node prey = path.get(path.size()-1);
					Node discard = path.get(1);
					
					List<Node> discardedList;
					
					if ((discardedList = discardedMap.get(prey)) == null){
						discardedList = new ArrayList<Node>();
						discardedList.addAll(allBugsNodes);									// the bugs has been already discarded
						discardedList.add(discard);											// a new discardable node
					}else if (discardedList.contains(discard)) break;
					else discardedList.add(discard);										// adds a new discardable node
					discardedMap.put(prey, discardedList);									// updating/returning values
					
					// We run the test once more and see if the path is the same. If yes, a redundant, that crazy spider has no way to go
					GraphPath<Node,Edge> gp = getGraphPathWithDiscardedNodes(level,spiderNode,prey,discardedList);
					if (gp != null){
						List<Node> newPath = Graphs.getPathVertexList(gp);
						if (newPath.size() <= path.size()){
							selectedPaths.add(newPath);										// new different path added
						}
					}
					
					idx++;
					if (idx >= selectedPaths.size()) break;
				}
			}
			
			// We find the scoring of nodes
			LinkedHashMap<Node,Float> weightNodeMap = new LinkedHashMap<Node,Float>();
			for (List<Node> selPath:selectedPaths){
				Node node = selPath.get(1);
				float val = 1f/(selPath.size() -1);
				
				// this code adds the scores together to each node. Increases the traveling possibility.
				if (weightNodeMap.containsKey(node)){
					// Each path adds 1/edges to its first step. Two 3-edge paths through A give
					// 2/3 and one 1-edge path through B gives 1, so B wins. Removing before put
					// moves the key to the end of the LinkedHashMap order.
					val += weightNodeMap.get(node);
					weightNodeMap.remove(node);
				}
				weightNodeMap.put(node,val);
			}
						
			// Selecting the best score
			float maxValue = 0f;
			// Strict > keeps the first key in map order on a tie. Starting from 0 means an empty
			// map returns null.
			for (Node node:weightNodeMap.keySet()){
				if (weightNodeMap.get(node) > maxValue){
					maxValue = weightNodeMap.get(node);
					bestNextNode = node;
				}
			}
			
			return bestNextNode;
		}
		
		return bestNextNode;
	}
	
	/**
	 * Disables a subset of nodes and returns a path in the graph without them.
	 * Then enables the subset after the path has got calculated.
	 * @param level
	 * @param spiderNode
	 * @param targetPreyNode
	 * @param discardedNodes
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private GraphPath<Node,Edge> getGraphPathWithDiscardedNodes(Level level,Node spiderNode,Node targetPreyNode,List<Node> discardedNodes){
		// Temporarily strips all edges of each discarded node from the shared level.graph, runs
		// Dijkstra, then adds the same Edge objects back. The target and the spider node are left
		// intact. Each node should appear once in discardedNodes: a repeat finds no edges and
		// overwrites its cached list with an empty one.
		HashMap<Node,List<Edge>> graphCache = new HashMap<Node,List<Edge>>();
		for (Node discardedNode:discardedNodes){
			if (discardedNode == targetPreyNode || discardedNode == spiderNode) continue;	// omitting the target prey & current spider node.
			
			List<Edge> edgesToRemove = new ArrayList<Edge>();
			HashMap<Node,Edge> neighborMap = new HashMap<Node,Edge>();
			
			Set<Edge> neighborEdges = level.graph.edgesOf(discardedNode);					// current node neighbors
			// for every node , we gather its all edges
			for(Edge nEdge:neighborEdges){
				Node neighborNode = Graphs.getOppositeVertex(
						level.graph, nEdge, discardedNode);
				neighborMap.put(neighborNode,nEdge);
				edgesToRemove.add(nEdge);
			}
			// We remove the node
			level.graph.removeAllEdges(edgesToRemove);
			graphCache.put(discardedNode, edgesToRemove); 									// saving all elements from the graph
		}
		
		@SuppressWarnings("rawtypes")
		DijkstraShortestPath dsp = new DijkstraShortestPath<Node, Edge>(level.graph,node,targetPreyNode);
		GraphPath<Node,Edge> gPath = dsp.getPath();
		
		
		// We reconstruct the graph enabling those edges again
		for (Node discardedNode:discardedNodes){
			// Skips the same nodes as the first loop, so graphCache holds an entry for every node
			// read here.
			if (discardedNode == targetPreyNode || discardedNode == spiderNode) continue;	// omitting the target prey & current spider node.
			
			List<Edge> neighborEdges = graphCache.get(discardedNode);
			for (Edge neighborEdge:neighborEdges){
				Node neighborNode = Graphs.getOppositeVertex(
						level.graph, neighborEdge, discardedNode);
				level.graph.addEdge(discardedNode, neighborNode, neighborEdge);
			}
		}

		
		return gPath;
	}
	
	
	/**
	 * It iterates all the preys that surrounds the actual prey and tries to 
	 * see if it has 2 preys around and itself isn't taken.
	 * @param level
	 * @param preys
	 * @return
	 */
	private List<Node> getCheckmateNodes(Level level,List<Node> preys){
		List<Node> targetNodes = new ArrayList<Node>();
		targetNodes.addAll(preys);
		
		List<Node> checkmateNodes = new ArrayList<Node>();
		int prevQNodes = -1;
		// Runs to a fixed point, with prevQNodes starting at -1 to force a first round. A free
		// node with at least two neighbors held by a prey or already marked becomes a checkmate
		// node. Marked nodes become targets for the next round, and the loop stops once a round
		// marks nothing.
		while (prevQNodes != checkmateNodes.size()){
			List<Node> nodesToAdd = new ArrayList<Node>();
			prevQNodes = checkmateNodes.size();
			
			for (Node targetNode:targetNodes){
				List<Node> neighborPreyNodes = Graphs.neighborListOf(level.graph, targetNode); // obtain all node's neighbors
				
				for (Node neighborPreyNode: neighborPreyNodes){
					if (neighborPreyNode.taker != null || checkmateNodes.contains(neighborPreyNode)) continue; 			// The node is taken, the spider can't go there :(
					
					List<Node> neighborNodes = Graphs.neighborListOf(level.graph, neighborPreyNode); 		// obtain all node's neighbor nodes neighbors
					int preyCounter = 0;
					for (Node nNode:neighborNodes){
						// Any Prey taker counts here, decoys included, even when preys holds only
						// bugs.
						if ((nNode.taker != null && nNode.taker instanceof Prey) || checkmateNodes.contains(nNode)) {	// if the neighbors nodes are preys, ok
							preyCounter++;
						}
					}
					if (preyCounter >= 2){
						checkmateNodes.add(neighborPreyNode);
						nodesToAdd.add(neighborPreyNode);
					}
				}
			}
			
			targetNodes.addAll(nodesToAdd);
		}
		
		return checkmateNodes;
	}
	
	
	/**
	 * Is supposed to be the easy way to catch everything. The corn doesn't know that there should
	 * be bugs and decoy, so it will chase anything that move. The algorithm is:
	 * Choose the shortest path between the closest prey
	 */
	@SuppressWarnings("unchecked")
	private Node findBestNodeToCorn(){
		List<Node> bestPath = null;
		Level level = LevelsHandler.getLoadedLevel();
		
		//let's find the shortest path btw
		for (Prey prey: level.preys){
			// Picks the path with the fewest nodes whose first step is free or held by a prey. On
			// a tie, the prey earlier in level.preys wins.
			DijkstraShortestPath<Node, Edge> dsp = new DijkstraShortestPath<Node, Edge>(level.graph, node, prey.node);
			GraphPath<Node,Edge> gp = dsp.getPath();
			if (gp != null){
				List<Node> currentPath = Graphs.getPathVertexList(gp);
				// A corn doesn't care of anything, it only measures distance :)
				if (!currentPath.get(1).isTaken() || !(currentPath.get(1).taker instanceof Spider)){
					if (bestPath == null || currentPath.size() < bestPath.size()){
						bestPath = currentPath;
					}
				}
			}
		}
		// Null when no prey is reachable.
		return (bestPath != null && !bestPath.isEmpty()) ? bestPath.get(1) : null;
	}
	
	
	//****************************************
	// ENUMERATOR
	//****************************************
	/** Constant values of the spider actions */
	public enum SpiderAction{
		BLINKING,LICKING
	}

}
