/*
 * Node for a grid path search. totalCost is kept equal to costFromStart plus estimatedCost,
 * truncated to short, by both the constructor and setCostFromStart; when both given costs are 0,
 * all three stay at their default of 0.
 */
package unnamed;

class Node {
	public short totalCost;
	public short costFromStart;
	public short estimatedCost;
	public int heapIndex;
	public short posX;
	public short posY;
	
	public Node next;
	
	public Node(short posX, short posY, short costFromStart, short estimatedCost) {
		this.posX = posX;
		this.posY = posY;
		if (costFromStart != 0 || estimatedCost != 0) {
			this.costFromStart = costFromStart;
			this.estimatedCost = estimatedCost;
			totalCost = (short) (this.costFromStart + this.estimatedCost);
		}
	}
	
	public void setCostFromStart(short costFromStart) {
		this.costFromStart = costFromStart;
		totalCost = (short) (this.costFromStart + this.estimatedCost);
	}
}
