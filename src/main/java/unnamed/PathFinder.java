/*
 * Finds grid routes for a moving entity, either as a straight line or by A* search over 16-pixel
 * tiles with four-way moves. loadWalkMap fills the shared static blocking grid and sets rows and
 * cols. init copies that grid into cellFlags and allocates the node grid and heap, so both must
 * run first. The search marks cells opened and closed in cellFlags and never clears those marks,
 * so each A* search needs a fresh init. findPath runs the search and appends the route's cells to
 * path, from the target back toward the start.
 */
package unnamed;

import java.util.Vector;

public class PathFinder {
   private Node[][] nodes;
   /**
    * Blocking value 0 to 3 per cell, indexed by row then column; any nonzero value blocks.
    */
   public static byte[][] walkMap;
   // low two bits: blocking; 0x40: closed; 0x80: opened
   private byte[][] cellFlags;
   private Node startNode;
   private Node endNode;
   short rows;
   short cols;
   /**
    * A 1-based min-heap on totalCost with slot 0 unused. Each node's heapIndex is kept equal to
    * its slot, so search can re-sift a node after lowering its cost.
    */
   public Node[] openHeap;
   public int heapSize;
   public int[] spriteBounds;
   public Entity mover;
   /**
    * Holds {y, x} short pairs; it is not cleared here, so successive findPath calls accumulate
    * steps.
    */
   public Vector path;

   public PathFinder() {
      this.path = new Vector();
   }

   /**
    * Keeps only the top two bits of each 16-bit cell as its blocking value. The first row's length
    * sets cols for every row.
    */
   public void loadWalkMap(short[][] mapData) {
      walkMap = new byte[mapData.length][mapData[0].length];
      this.rows = (short)mapData.length;
      this.cols = (short)mapData[0].length;

      for(short row = 0; row < this.rows; ++row) {
         for(short col = 0; col < this.cols; ++col) {
            short cell = mapData[row][col];
            walkMap[row][col] = (byte)(cell >>> 14 & 3);
         }
      }

   }

   /**
    * cellFlags is a per-row copy, so search marks leave walkMap unchanged. The heap gets rows *
    * cols + 1 slots because slot 0 is unused, and each cell is opened at most once per search,
    * since its opened bit stays set. Exceptions are printed and logged, not thrown.
    */
   public void init() {
      try {
         this.clearAll();
         this.cellFlags = new byte[this.rows][];

         for(short i = 0; i < this.rows; ++i) {
            this.cellFlags[i] = new byte[this.cols];
            System.arraycopy(walkMap[i], 0, this.cellFlags[i], 0, this.cellFlags[i].length);
         }

         this.startNode = new Node((short)0, (short)0, (short)0, (short)0);
         this.endNode = new Node((short)0, (short)0, (short)0, (short)0);
         this.openHeap = new Node[this.rows * this.cols + 1];
         this.nodes = new Node[this.rows][this.cols];
      } catch (Exception e) {
         e.printStackTrace();
         DebugLog.log("debug", "lib.sheep.AStar", 94, e.toString());
      }

   }

   public void applyBounds(int[] bounds) {
   }

   /**
    * After this, search cannot run until init allocates the grid and heap again.
    */
   public void clearNodes() {
      int i;
      if (this.nodes != null) {
         for(i = 0; i < this.rows; ++i) {
            for(int j = 0; j < this.cols; ++j) {
               this.nodes[i][j] = null;
            }
         }

         this.nodes = null;
      }

      if (this.openHeap != null) {
         for(i = 0; i < this.openHeap.length; ++i) {
            this.openHeap[i] = null;
         }

         this.openHeap = null;
      }

   }

   public void clearAll() {
      this.clearNodes();
      if (this.cellFlags != null) {
         this.cellFlags = null;
         this.nodes = null;
         this.startNode = null;
         this.endNode = null;
         this.openHeap = null;
      }

   }

   /**
    * The start node's next is null, so the loop stops there: the start cell is left out and the
    * target cell comes first. Example in direct mode from x 0, y 0 to x 2, y 1: the chain is the
    * target, (1,1), (0,1) and then the start, giving the entries {1,2}, {1,1}, {1,0}. If search
    * returns null, path is left as it was.
    */
   public void findPath(short fromX, short fromY, short toX, short toY, int[] bounds, Entity mover, boolean isDirect) {
      try {
         this.spriteBounds = bounds;
         this.mover = mover;
         Node endNode = this.search(fromX, fromY, toX, toY, isDirect);
         if (endNode == null) {
            return;
         }

         DebugLog.log("debug", "lib.sheep.AStar", 165, "spriteType=", mover.kind);

         while(true) {
            if (endNode.next == null) {
               break;
            }

            short[] step = new short[]{endNode.posY, endNode.posX};
            DebugLog.log("debug", "lib.sheep.AStar", 173, endNode.posY + ",", endNode.posX);
            this.path.addElement(step);
            endNode = endNode.next;
         }
      } catch (Exception e) {
         e.printStackTrace();
         DebugLog.log("debug", "lib.sheep.AStar", 180, e.toString());
      }

   }

   /**
    * Direct mode ignores walkability and builds the chain backward from the start. Otherwise, runs
    * A* from an emptied heap and returns the target's node, whose next links lead back to the
    * start, or null when the open set empties first. Non-direct calls need mover set, which
    * findPath does.
    */
   public Node search(short startX, short startY, short targetX, short targetY, boolean isDirect) {
      Node bestNode;
      this.startNode.posY = startY;
      this.startNode.posX = startX;
      this.endNode.posY = targetY;
      this.endNode.posX = targetX;
      short step;
      Node stepNode;
      if (isDirect) {
         // straight path: first along Y, then along X
         bestNode = this.startNode;
         if (targetY != startY) {
            for(step = (short)(startY + (targetY - startY) / Math.abs(targetY - startY)); step != targetY; step = (short)(step + (targetY - startY) / Math.abs(targetY - startY))) {
               stepNode = new Node(startX, step, (short)0, (short)0);
               stepNode.next = bestNode;
               bestNode = stepNode;
            }
         }

         if (targetX != startX) {
            // X stepping begins at startX itself, so the corner cell at targetY is included, while
            // targetX is left to the end node.
            step = startX;

            while(step != targetX) {
               stepNode = new Node(step, targetY, (short)0, (short)0);
               stepNode.next = bestNode;
               bestNode = stepNode;
               step = (short)(step + (targetX - startX) / Math.abs(targetX - startX));
            }
         }

         this.endNode.next = bestNode;
         return this.endNode;
      } else {
         // x is the first index of cellFlags and nodes and is bounded by rows; y is the second
         // index and is bounded by cols.
         short rows = this.rows;
         short cols = this.cols;
         this.heapSize = 0;
         this.openNode(this.startNode.posX, this.startNode.posY, (short)0, null);
         short x = 0;
         short y = 0;
         int cost = 0;

         while(this.heapSize != 0) {
            Node currentNode = this.closeBestNode();
            if (currentNode.posX == this.endNode.posX && currentNode.posY == this.endNode.posY) {
               return currentNode;
            }

            short curX = currentNode.posX;
            short curY = currentNode.posY;

            // only the four straight neighbours are visited
            for(int i = 0; i < 4; ++i) {
               switch(i) {
               case 0:
                  if ((x = (short)(curX - 1)) >= 0) {
                     y = curY;
                     cost = 10;
                     break;
                  }
                  continue;
               case 1:
                  if ((y = (short)(curY - 1)) >= 0) {
                     x = curX;
                     cost = 10;
                     break;
                  }
                  continue;
               case 2:
                  if ((y = (short)(curY + 1)) >= cols) {
                     continue;
                  }

                  x = curX;
                  cost = 10;
                  break;
               case 3:
                  if ((x = (short)(curX + 1)) >= rows) {
                     continue;
                  }

                  y = curY;
                  cost = 10;
                  break;
               case 4:
                  if ((y = (short)(curY - 1)) >= 0 && (this.cellFlags[curX][y] & 3) != 0 && (x = (short)(curX - 1)) >= 0 && (this.cellFlags[x][curY] & 3) != 0) {
                     cost = 14;
                     break;
                  }
                  continue;
               case 5:
                  if ((y = (short)(curY - 1)) >= 0 && (this.cellFlags[curX][y] & 3) != 0 && (x = (short)(curX + 1)) < rows && (this.cellFlags[x][curY] & 3) != 0) {
                     cost = 14;
                     break;
                  }
                  continue;
               case 6:
                  if ((y = (short)(curY + 1)) < cols && (this.cellFlags[curX][y] & 3) != 0 && (x = (short)(curX - 1)) >= 0 && (this.cellFlags[x][curY] & 3) != 0) {
                     cost = 14;
                     break;
                  }
                  continue;
               case 7:
                  if ((y = (short)(curY + 1)) < cols && (this.cellFlags[curX][y] & 3) != 0 && (x = (short)(curX + 1)) < rows && (this.cellFlags[x][curY] & 3) != 0) {
                     cost = 14;
                     break;
                  }
                  continue;
               }

               // isWalkable takes (column, row), so y comes first. Bit 0x40 skips cells already
               // expanded. A cell not yet opened is opened at the current cost + 10. An open cell
               // with a higher recorded cost is re-parented to the current node and moved up the
               // heap, because its cost only ever decreases.
               if (this.isWalkable(y, x) && (this.cellFlags[x][y] & 64) == 0) {
                  if ((this.cellFlags[x][y] & -128) == 0) {
                     this.openNode(x, y, (short)(currentNode.costFromStart + cost), currentNode);
                  } else {
                     short newCost = (short)(currentNode.costFromStart + cost);
                     if (this.nodes[x][y].costFromStart > newCost) {
                        this.nodes[x][y].setCostFromStart(newCost);
                        this.nodes[x][y].next = currentNode;
                        this.bubbleUp(this.nodes[x][y].heapIndex);
                     }
                  }
               }
            }

            // The node is marked closed only after its neighbours are handled; its nodes slot was
            // already cleared by closeBestNode.
            this.cellFlags[currentNode.posX][currentNode.posY] |= 64;
         }

         return null;
      }
   }

   /**
    * Asks the mover for bounds, read as left, top, width and height in pixels, when centred on the
    * tile at (col * 16 + 8, row * 16 + 8). Any covered tile that is off the grid or blocking
    * rejects the position. Right and bottom edges are inclusive: bounds {48, 32, 16, 16} cover
    * tiles 3 to 4 across and 2 to 3 down.
    */
   public boolean isWalkable(int col, int row) {
      int[] bounds = this.mover.getBounds(col * 16 + 8, row * 16 + 8);
      int leftBound = bounds[0] / 16;
      int rightBound = (bounds[0] + bounds[2]) / 16;
      int topBound = bounds[1] / 16;
      int bottomBound = (bounds[1] + bounds[3]) / 16;

      for(int tileY = topBound; tileY <= bottomBound; ++tileY) {
         if (tileY >= this.cellFlags.length || tileY < 0) {
            return false;
         }

         for(int tileX = leftBound; tileX <= rightBound; ++tileX) {
            if (tileX >= this.cellFlags[tileY].length || tileX < 0) {
               return false;
            }

            if ((this.cellFlags[tileY][tileX] & 3) != 0) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Links the new node to its parent through next, for rebuilding the path, then pushes it onto
    * the heap and sets the opened bit 0x80, which is the byte -128.
    */
   public void openNode(short x, short y, short cost, Node prevNode) {
      this.nodes[x][y] = new Node(x, y, cost, this.heuristic(x, y));
      this.nodes[x][y].next = prevNode;
      this.pushOpen(this.nodes[x][y]);
      this.cellFlags[x][y] |= -128;
   }

   /**
    * Clears the nodes slot because that grid only tracks open nodes for cost updates.
    */
   public Node closeBestNode() {
      Node bestNode = this.removeTopNode();
      this.cellFlags[bestNode.posX][bestNode.posY] |= -128;
      this.nodes[bestNode.posX][bestNode.posY] = null;
      return bestNode;
   }

   /**
    * Octile distance at 10 per straight step and 14 per diagonal: from (0,0) to (3,5) there are 3
    * diagonal and 2 straight steps, giving 62. With only straight moves the real cost there is 80,
    * so the estimate stays below it.
    */
   private short heuristic(short fromX, short fromY) {
      int dy = Math.abs(fromY - this.endNode.posY);
      int dx = Math.abs(fromX - this.endNode.posX);
      int diagonal = Math.min(dy, dx);
      int orthogonal = dy + dx - 2 * diagonal;
      return (short)(10 * orthogonal + 14 * diagonal);
   }

   /**
    * Sifts up after a cost decrease, swapping with the parent at index / 2 while the node is
    * cheaper and updating both nodes' heapIndex. Indexes past heapSize are ignored.
    */
   public void bubbleUp(int index) {
      if (index <= this.heapSize) {
         for(int nodeIndex = index; nodeIndex > 1; nodeIndex /= 2) {
            Node node = this.openHeap[nodeIndex];
            if (node.totalCost >= this.openHeap[nodeIndex / 2].totalCost) {
               break;
            }

            this.openHeap[nodeIndex / 2].heapIndex = nodeIndex;
            this.openHeap[nodeIndex] = this.openHeap[nodeIndex / 2];
            node.heapIndex = nodeIndex / 2;
            this.openHeap[nodeIndex / 2] = node;
         }
      }

   }

   /**
    * Returns false when the heap is full or node is null. Costlier parents move down into the
    * hole, and the node is written once at the end: with A(5) at 1 and B(9) at 2, pushing C(3)
    * moves A to 3 and puts C at 1.
    */
   public boolean pushOpen(Node node) {
      if (this.heapSize != this.openHeap.length - 1 && node != null) {
         ++this.heapSize;

         int insertIndex;
         for(insertIndex = this.heapSize; insertIndex > 1 && node.totalCost < this.openHeap[insertIndex / 2].totalCost; insertIndex /= 2) {
            this.openHeap[insertIndex / 2].heapIndex = insertIndex;
            this.openHeap[insertIndex] = this.openHeap[insertIndex / 2];
         }

         this.openHeap[insertIndex] = node;
         this.openHeap[insertIndex].heapIndex = insertIndex;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves the last node into slot 1 and sifts it down toward the cheaper child, using the right
    * child only if it exists. It stops once the node costs no more than that child. Returns null
    * on an empty heap.
    */
   public Node removeTopNode() {
      if (this.heapSize == 0) {
         return null;
      }

      Node topNode = this.openHeap[1];
      this.openHeap[this.heapSize].heapIndex = 1;
      this.openHeap[1] = this.openHeap[this.heapSize];
      this.openHeap[this.heapSize] = null;
      --this.heapSize;

      int swappedIndex;
      for(int currentIndex = 1; 2 * currentIndex <= this.heapSize; currentIndex = swappedIndex) {
         swappedIndex = 2 * currentIndex;
         if (swappedIndex != this.heapSize && this.openHeap[swappedIndex].totalCost > this.openHeap[swappedIndex + 1].totalCost) {
            ++swappedIndex;
         }

         if (this.openHeap[currentIndex].totalCost <= this.openHeap[swappedIndex].totalCost) {
            break;
         }

         Node swappedNode = this.openHeap[currentIndex];
         this.openHeap[swappedIndex].heapIndex = currentIndex;
         this.openHeap[currentIndex] = this.openHeap[swappedIndex];
         swappedNode.heapIndex = swappedIndex;
         this.openHeap[swappedIndex] = swappedNode;
      }

      return topNode;
   }
}
