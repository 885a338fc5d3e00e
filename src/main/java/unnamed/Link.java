package unnamed;

class Link {
    public short totalCost;
    public short costFromStart;
    public short estimatedCost;
    public int heapIndex;
    public short originX;
    public short originY;
    public Link next;

    public Link(short oX, short oY, short fromStart, short estimate) {
        originX = oX;
        originY = oY;
        // totalCost is costFromStart + estimatedCost. For (3, 4) it is 7, and a short sum past 32767
        // wraps. Zero costs leave all three at 0.
        if (!(fromStart == 0 && estimate == 0)) {
            costFromStart = fromStart;
            estimatedCost = estimate;
            totalCost = (short) (costFromStart + estimatedCost);
        }
    }

    /**
     * Recomputes totalCost so it stays equal to costFromStart + estimatedCost.
     */
    public void setCostFromStart(short fromStart) {
        costFromStart = fromStart;
        totalCost = (short) (costFromStart + estimatedCost);
    }
}
