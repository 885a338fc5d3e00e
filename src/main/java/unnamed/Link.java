package unnamed;

class Link {
    public short extent;
    public short offsetX;
    public short offsetY;
    public int tag;
    public short originX;
    public short originY;
    public Link next;

    public Link(short oX, short oY, short eX, short eY) {
        originX = oX;
        originY = oY;
        // extent is offsetX + offsetY. For (3, 4) it is 7, and a short sum past 32767 wraps. Zero
        // offsets leave all three at 0.
        if (!(eX == 0 && eY == 0)) {
            offsetX = eX;
            offsetY = eY;
            extent = (short) (offsetX + offsetY);
        }
    }

    /**
     * Recomputes extent so it stays equal to offsetX + offsetY.
     */
    public void setOffsetX(short eX) {
        offsetX = eX;
        extent = (short) (offsetX + offsetY);
    }
}
