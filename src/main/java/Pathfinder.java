/**
 * Runs queued grid path searches in time slices. request appends an owner with start and goal to a
 * FIFO queue, and update takes the head and seeds the search through start in one call. Later
 * update calls run step for up to 35 ms each until the goal is reached or the open list empties,
 * then hand the path, or null on failure, to the owner's setPath. Nodes are short[6]: x, y, parent
 * x, parent y, cost g and sort key, which is set equal to g.
 */
public final class Pathfinder
{
	// pathfinder states
	private byte state = 0;
	
	private final static byte UNINITIALIZED = 0;
	private final static byte TARGET_REACHED = 2;
	private final static byte FINISHED = 3;
	private final static byte NOPATH = 4;
	
	// open and closed node lists
	private int[] nodeCounts = new int[4];
	/**
	 * Pool 0 is the open list, sorted by descending key so the cheapest node is last; pool 1 is
	 * the closed list; pool 2 holds the neighbours of the node being expanded. Slots past the
	 * count keep their arrays for reuse.
	 */
	private short[][][] nodePools;
	private short[] tmpNode;
	
	// goal
	private int targetX;
	private int targetY;
	
	/**
	 * Owners and requestArgs form the queue at matching indices, count entries long; each args
	 * entry is {x1, y1, x2, y2}.
	 */
	private Unit[] owners;
	private int[][] requestArgs;
	
	private int count;
	
	// current request
	private int[] currentRequest;
	private Unit currentOwner;
	
	// result
	private short[][] resultPath;
	private int pathLength;
	
	/**
	 * Set by removeOwner for the running owner; step then ends the search and update drops the
	 * request without calling setPath.
	 */
	private boolean cancelled;
	
	public Pathfinder()
	{
		count = 0;
		currentRequest = null;
		currentOwner = null;
		
		cancelled = false;
		tmpNode = null;
		
		owners = new Unit[20];
		requestArgs = new int[20][];
		resultPath = null;
		pathLength = 0;
		tmpNode = null;
		
		nodePools = new short[4][][];
		nodePools[0] = new short[40][6];
		nodePools[1] = new short[100][6];
		nodePools[2] = new short[8][6];
		tmpNode = new short[6];
		
		nodeCounts[0] = 0;
		nodeCounts[1] = 0;
		nodeCounts[2] = 0;
		
	}
	
	private void resetCounts()
	{
		nodeCounts[0] = 0;
		nodeCounts[1] = 0;
		nodeCounts[2] = 0;
	}
	
	private void addNode(byte list, boolean ordered, int x, int y)
	{
		short[] n = allocNode(list, ordered, 0);
		n[0] = (short)x;
		n[1] = (short)y;
		n[2] = -1;
		n[3] = -1;
		n[4] = 0;
		n[5] = 0;
	}
	
	private void addNodeWithParent(byte list, boolean ordered, int x, int y, int px, int py, int g)
	{
		short[] n = allocNode(list, ordered, g);
		n[0] = (short)x;
		n[1] = (short)y;
		n[2] = (short)px;
		n[3] = (short)py;
		n[4] = (short)g;
		n[5] = (short)g;
	}
	
	private void copyNode(byte list, boolean ordered, short[] t)
	{
		short[] n = allocNode(list, ordered, t[5]);
		n[0] = t[0];
		n[1] = t[1];
		n[2] = t[2];
		n[3] = t[3];
		n[4] = t[4];
		n[5] = t[5];
	}
	
	/**
	 * Grows a full pool by half (8 becomes 12) and hands out its next spare slot. Ordered mode
	 * moves that slot in front of the first node with a lower key: keys 30, 20, 10 with f 20 give
	 * 30, 20, new, 10, so among equal keys the newest pops first. Callers fill all six fields.
	 */
	private short[] allocNode(byte list, boolean ordered, int f)
	{
		// expand node pool 
		if (nodeCounts[list] == nodePools[list].length)
	    {
			short[][] temp = new short[nodePools[list].length + nodePools[list].length / 2][6];
		    for (int i = 0; i < nodePools[list].length; i++)
		      temp[i] = nodePools[list][i];
		    nodePools[list] = null;
		    nodePools[list] = temp;
	    }
		
		if (ordered)
		{
			for (int i = 0; i < nodeCounts[list]; i++)
			{
				if (nodePools[list][i][5] < f)
				{
					short[] n = nodePools[list][nodeCounts[list]];
					for (int j = nodeCounts[list]; j > i; j--)
					{
						nodePools[list][j] = nodePools[list][j - 1];
					}
					nodePools[list][i] = n;
					nodeCounts[list]++;
					return nodePools[list][i];
				}
			}
		} 
		
		short[] ret = nodePools[list][nodeCounts[list]];
		nodeCounts[list]++;
		return ret;
	}
	
	/**
	 * Copies the last, cheapest node into tmpNode because its slot is now free and the next
	 * allocNode may overwrite it; the copy itself changes on the next pop.
	 */
	private short[] popNode(byte list)
	{
		if (nodeCounts[list] == 0) return null;
		short[] n = nodePools[list][--nodeCounts[list]];
		for (int i = 0; i < n.length; i++)
		{
			tmpNode[i] = n[i];
		}
		
		return tmpNode;
	}
	
	/**
	 * Matches by reference, shifts later nodes down and parks the removed array in the freed slot
	 * so the pool keeps all its arrays.
	 */
	private void removeNode(byte list, short[] node)
	{
		for (int i = 0; i < nodeCounts[list]; i++)
	    {
			if (nodePools[list][i] == node)
			{
				short[] n = nodePools[list][i];
				for (int j = i; j < nodeCounts[list] - 1; j++)
				{
					nodePools[list][j] = nodePools[list][j + 1];
				}
				nodeCounts[list]--;
				nodePools[list][nodeCounts[list]] = n;
				return;
			}
	    }
	}
	
	/**
	 * The start node's parent -1, -1 matches no closed node, which ends the backtrack in step.
	 */
	private void start(int x1, int y1, int x2, int y2)
	{
		System.gc();
		targetX = x2;
		targetY = y2;
		nodeCounts[0] = 0;
		nodeCounts[1] = 0;
		nodeCounts[2] = 0;
		addNode((byte)0, true, x1, y1);
		state = 1;
		cancelled = false;
	}
	
	private int step()
	{
		
		if (state == UNINITIALIZED) return -1;
		if (state == TARGET_REACHED)
		{
			return state;
	    }
		
		if (nodeCounts[0] == 0 || cancelled)
		{
			if (cancelled) System.out.println("canceling request");
	    	state = FINISHED;
	    } 
		else 
		{
		      nodeCounts[2] = 0;
		      
		      short[] n = popNode((byte)0);
		      // Backtracks from the goal through parent coordinates looked up in the closed list.
		      if (n[0] == targetX && n[1] == targetY)
		      {
		    	  resultPath = new short[20][2];
		    	  pathLength = 0;

 		          while (n != null)
		          {
		            if (pathLength == resultPath.length)
		            {
		              //expand result array
		              short[][] temp = new short[pathLength + pathLength / 2][2];
		              for (int i = 0; i < resultPath.length; i++)
		                temp[i] = resultPath[i];
		              resultPath = null;
		              resultPath = temp;
		            }
		            
		            resultPath[pathLength][0] = n[0];
		            resultPath[pathLength][1] = n[1];
		            pathLength++;
		            
		            n = findNode(1, n[2], n[3]);  
		          }

		          //reduce result array
		          short[][] temp = new short[pathLength - 1][2];
		          for (int i = 0; i < pathLength - 1; i++)
		           temp[i] = resultPath[i];
		         
		          resultPath = null;
		          resultPath = temp;
		                  
		          pathLength--;
		          state = TARGET_REACHED;

		          return state;
		      }
		      
		      expandNeighbors(n);

		      for (int i = (nodeCounts[2] - 1); i >= 0; i--)
		      {
		        short[] neighbor = nodePools[2][i];
		        short[] openNode = null;
		        short[] closedNode = null;

		        // A neighbour is kept only if no open or closed node on its cell has a lower key;
		        // that older node is then removed, so a closed cell can reopen at equal or lower
		        // cost.
		        if (((openNode = findNode(0, neighbor[0], neighbor[1])) == null || !(neighbor[5] > openNode[5])) && 
		           ((closedNode = findNode(1, neighbor[0], neighbor[1])) == null || !(neighbor[5] > closedNode[5])))
		        {
		          if (openNode != null)
		            removeNode((byte)0, openNode);
		          if (closedNode != null)
		            removeNode((byte)1, closedNode);
		          copyNode((byte)0, true, neighbor);
		        }
		      }

		      // Closing the node only after the neighbour checks keeps it findable as a parent
		      // when the path is backtracked.
		      copyNode((byte)1, false, n);
	    }
		
		return state;  
	}
	
	private short[] findNode(int list, int x, int y)
	{
		for (int i = nodeCounts[list] - 1; i >= 0; i--)
		{
		    short[] current = nodePools[list][i];
			if (current[0] == x && current[1] == y)
			{
				return current;
			}
		}
		
		return null;
	}
	
	private void expandNeighbor(short[] current, int offX, int offY)
    {
      // only orthogonal neighbours are expanded
      if (!(offX == 0 || offY == 0)) return;

      // The goal cell is accepted even when Game.map reports it as not walkable.
      if ((current[0] + offX != targetX || current[1] + offY != targetY) && !Game.map.isWalkable(current[0] + offX, current[1] + offY)) return;

      // skip the neighbour if it is the parent node
      if (current[2] == (current[0] + offX) && current[3] == (current[1] + offY)) return;

    
        
      // Each move adds 10 to the parent's g, so a cell three moves from the start gets 30.
      addNodeWithParent((byte)2, false, 
        current[0] + offX, current[1] + offY, 
        current[0], current[1], 
        current[4] + 10);
        
    }
	
	private void expandNeighbors(short[] current)
	{
		expandNeighbor(current,  1,  0);
		expandNeighbor(current, -1,  0);
		expandNeighbor(current,  0,  1);
		expandNeighbor(current,  0, -1);
		expandNeighbor(current, -1, -1);
		expandNeighbor(current,  1, -1);
		expandNeighbor(current, -1,  1);
		expandNeighbor(current,  1,  1);
	}
	
	/**
	 * Returns false only when nothing is running or queued. A newly taken request is only seeded
	 * in that call and stepped from the next one. On success or failure the owner gets the path or
	 * null and the pools are cleared; a cancelled request is dropped with no setPath.
	 */
	public final boolean update()
	{
		if (currentRequest == null)
		{
			if (count == 0)
			{
				return false;
			}
			currentRequest = requestArgs[0];
			currentOwner = owners[0];
			for (int i = 0; i < count - 1; i++)
			{
				requestArgs[i] = requestArgs[i + 1];
				owners[i] = owners[i + 1];
			}
			count--;
			requestArgs[count] = null;
			owners[count] = null;
			cancelled = false;
		}
		
		long startTime = System.currentTimeMillis();
		
		if (currentRequest == null) return false;
		
		if (state == 1)
		{
			// search for at most 35 ms per update
			while (System.currentTimeMillis() - startTime < 35 && state == 1)
			{
				step();
			}
		} 
		else
		{
			start(currentRequest[0], currentRequest[1], currentRequest[2], currentRequest[3]);
		}
		
		if (cancelled)
		{
			currentRequest = null;
		} 
		else
		{
			if (state == TARGET_REACHED)
			{
				currentOwner.setPath(resultPath);
				currentRequest = null;
			} 
			else 
			{
				if (state == 1)
				{
					return true;
				}
				System.out.println("pathfind faild, reason: " + state);
				if (state != NOPATH)
				{
					if (currentRequest == null)
					{
						return true;
					}
					currentOwner.setPath(null);
					currentRequest = null;
				}
			}
			resetCounts();
		}
		
		return true;
	}
	
	/**
	 * When a search is running and the newest queued entry has the same owner, all of that owner's
	 * entries are dropped first, which also cancels the running search if that owner holds it.
	 * Full arrays grow by half, 20 to 30.
	 */
	public final void request(Unit owner, int x1, int y1, int x2, int y2)
	{
		if (currentRequest != null && count > 0 && owners[count - 1] == owner)
		{
			removeOwner(owner);
		}
		
		
		// expand arrays if needed
		if (count == requestArgs.length)
		{
			
			Unit[] tempOwners = new Unit[owners.length + owners.length / 2];
		    int[][] tempArgs = new int[requestArgs.length + requestArgs.length / 2][];
		    
		    for (int i = 0; i < requestArgs.length; i++)
		    {
		    	tempOwners[i] = owners[i];
		    	tempArgs[i] = requestArgs[i];
		    }
		    
		    owners = null;
		    requestArgs = null;
		    
		    owners = tempOwners;
		    requestArgs = tempArgs;
		}
		
		owners[count] = owner;
		requestArgs[count] = new int[4];
		requestArgs[count][0] = x1;
		requestArgs[count][1] = y1;
		requestArgs[count][2] = x2;
		requestArgs[count][3] = y2;
		count++;
		
	}
	
	/**
	 * Whether a request of this owner still waits in the queue.
	 */
	public final boolean hasRequest(Object owner)
	{
		for (int i = 0; i < count; i++)
		{
			if (owners[i] == owner)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans from the end so shifting later entries down skips none, and every entry of the owner
	 * is removed. A running search of the owner is only flagged and is dropped within the next
	 * update.
	 */
	public final void removeOwner(Object owner)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			if (owners[i] == owner)
			{
				for (int j = i; j < count - 1; j++)
				{
					owners[j] = owners[j + 1];
					requestArgs[j] = requestArgs[j + 1];
				}
				count--;
			}
		}
		
		if (currentRequest != null && currentOwner == owner)
		{
			cancelled = true;
		}
	}
	
	/**
	 * State leaves 1, so the next update seeds a fresh search instead of stepping the old one.
	 */
	public final void reset()
	{
	    state = UNINITIALIZED;
	    resetCounts();
	    
	    count = 0;
	    currentRequest = null;
	    currentOwner = null;
	}
	
	
}
