package unnamed;

class Node {
	public short span;
	public short offsetX;
	public short offsetY;
	public int flags;
	public short posX;
	public short posY;
	
	public Node next;
	
	public Node(short posX, short posY, short offsetX, short offsetY) {
		this.posX = posX;
		this.posY = posY;
		if (offsetX != 0 || offsetY != 0) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			span = (short) (this.offsetX + this.offsetY);
		}
	}
	
	public void setOffsetX(short offsetX) {
		this.offsetX = offsetX;
		span = (short) (this.offsetX + this.offsetY);
	}
}
