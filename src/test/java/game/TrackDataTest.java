package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The track's tile layers and the opponents' waypoints, as read from /b/b<id> and /b/sec<id>, and
 * the level's arrays, cars and animations built from them.
 */
public class TrackDataTest {
	static DataInputStream stream(ByteArrayOutputStream bytes) {
		// Reads back exactly the bytes written so far.
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void layerFlagsRepeatOncePerLapAndStopAtTheEdges() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(3);
		out.writeBoolean(false);
		out.writeShort(0);
		out.writeShort(192);
		out.writeShort(3);
		out.writeShort(2);
		out.write(new byte[6]);
		// row 1: plain, obstacle, rough
		out.write(new byte[] { 0, 0, 0, 0, 16, 1 });
		Layer layer = new Layer(240, 320);
		layer.load(stream(bytes));
		layer.setTiles(0, 0, 2, 1);
		assertEquals(3, layer.key);
		assertEquals(192, layer.offsetY);
		assertEquals(96, layer.width);
		assertEquals(32, layer.height);
		assertEquals(16, layer.flagsAt(20, 20));
		// y 31 is the last row inside the height of 32; y 32 below is outside.
		assertEquals(1, layer.flagsAt(40, 31));
		// the second lap repeats the first
		assertEquals(16, layer.flagsAt(48 + 20, 20));
		assertEquals(0, layer.flagsAt(20, 10));
		// outside the map: no flags
		assertEquals(0, layer.flagsAt(96 + 20, 20));
		assertEquals(0, layer.flagsAt(20, 32));
		// A negative x gives no flags; it does not wrap.
		assertEquals(0, layer.flagsAt(-1, 20));
	}

	@Test
	public void waypointsLeadToTheirSuccessorsAndMoveALapAfterTheLast() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// block 0 at (1, 2) leads to block 1 or 2; blocks 1 and 2 end the lap
		int[][] blocks = { { 1, 2, 1, 2 }, { 5, 3 }, { 6, 4 } };
		for (int[] block : blocks) {
			out.writeShort(block[0]);
			out.writeShort(block[1]);
			// The count of successors, then each successor's index as a byte.
			out.writeByte(block.length - 2);
			for (int i = 2; i < block.length; i++)
				out.writeByte(block[i]);
		}
		Track.blockSets = new CellBlock[1][];
		// Cells are 16 units, so block 0 at (1, 2) starts at 16 and is 32 high.
		CellBlock.setStride((short) 16);
		DataInputStream in = stream(bytes);
		CellBlock[] set = new CellBlock[3];
		for (int i = 0; i < 3; i++)
			(set[i] = new CellBlock()).loadBlock(in);
		CellBlock.current = set;
		CellBlock.setBounds(1000, 0);
		assertEquals(16, set[0].start);
		assertEquals(32, set[0].height);
		assertEquals(2, set[0].count);
		// A block's successors sit in one shared array, starting at its firstIndex.
		assertEquals(1, CellBlock.successors[set[0].firstIndex]);
		assertEquals(2, CellBlock.successors[set[0].firstIndex + 1]);
		// Blocks with no successors end the lap.
		assertEquals(0, set[1].count);
		// Moves every block by 1000: 16 becomes 1016, and block 1 at x 5 becomes 80 + 1000.
		CellBlock.reset(1000);
		assertEquals(1016, set[0].start);
		assertEquals(1080, set[1].start);
		// a track of several laps starts its waypoints in the last lap, as its sprites
		CellBlock.setBounds(1000, 2000);
		// Block 2 at x 6 is 96, plus the 2000 of the last lap.
		assertEquals(2096, set[2].start);
	}

	@Test
	public void levelArraysCarsAndAnimationStepsReadWhole() throws Exception {
		// a stream that hands over one byte a read still fills the array
		InputStream slow = new ByteArrayInputStream(new byte[] { 0, 3, 1, 2, 3 }) {
			public synchronized int read(byte[] b, int off, int len) {
				// Hands over at most one byte per read.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		// The first two bytes are the length, 3, as a short.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Level.readBytes(new DataInputStream(slow)));
		Sprite.initSprites(1);
		Sprite template = Sprite.sprites[0] = new Sprite();
		template.frames = new byte[][] { new byte[5] };
		// two velocity steps of four shorts (timer, dx, dy, frame) that do not set the frame
		template.animations = new short[][] { { 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0 } };
		// a car placed on a track takes that track's speeds
		Racer car = new Racer(0, true, -1, 0, null);
		Track track = new Track();
		track.pathNodes = new short[] { 300, 200, 100, 50 };
		car.placeAt(track, 100, 50);
		assertEquals(300, car.speed);
		template.setAnimation(0);
		template.animate();
		assertEquals(2, template.dx);
		assertEquals(0, template.dy);
		assertEquals(-1, template.currentAnimIndex);
	}
}
