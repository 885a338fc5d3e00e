package unnamed;

public class CoordMapper {

	public Animation source;
	public AnimationPlayer table;
	
	public CoordMapper(Animation source) {
		this.source = source;
		this.table = new AnimationPlayer(source);
	}
	
	public int mapIndex(int frame, int posX) {
		return (frame - source.getOffsetY(posX) + source.getBoundHeight(posX));
	}
}
