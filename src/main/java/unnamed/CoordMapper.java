/*
 * Pairs an animation with a player built from it; getDepthY adds the sequence's bound height to y
 * and subtracts its Y offset.
 */
package unnamed;

public class CoordMapper {

	public Animation source;
	public AnimationPlayer table;
	
	public CoordMapper(Animation source) {
		this.source = source;
		this.table = new AnimationPlayer(source);
	}
	
	public int getDepthY(int y, int sequence) {
		return (y - source.getOffsetY(sequence) + source.getBoundHeight(sequence));
	}
}
