/*
 * Animates and draws a sprite built from parts. Each frame is a byte array: a 5-byte header holds
 * the flip method and the left, top, right and bottom bounds, and 4-byte part records (dx, dy,
 * 16-bit id) follow, each id indexing the shared packedData table of source rectangles and image
 * slots. Static setup calls allocate and allocateSprites, then loadPackedData. loadFrames and
 * readProperties fill an instance, and readProperties copies the shared arrays from
 * prototypes[type]. Each tick, update runs advanceSequence to set velocity, position and frame,
 * and paint draws the visible parts with a transform chosen by direction. acquire and release
 * count image use, and collectUnused frees unused images and reloads needed ones.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
  // direcoes
  public static final int DIR_UP = 0;
  public static final int DIR_RIGHT = 1;
  public static final int DIR_DOWN = 2;
  public static final int DIR_LEFT = 3;

  // tipo do frame (primeiro byte do frame)
  public static final int FRAME_MIRROR_H = 2; // espelha na horizontal
  public static final int FRAME_MIRROR_V = 3; // espelha na vertical
  public static final int FRAME_ROTATE = 4;   // gira conforme a direcao

  private static final int PROP_LIFETIME    = 0x0000;
  private static final int PROP_ANCHOR_X    = 0x0001;
  private static final int PROP_ANCHOR_Y    = 0x0002;
  private static final int PROP_OFFSET_X    = 0x0003;
  private static final int PROP_OFFSET_Y    = 0x0004;
  private static final int PROP_ACTIVE      = 0x0005;
  private static final int PROP_POS_X       = 0x0006;
  private static final int PROP_POS_Y       = 0x0007;
  private static final int PROP_MAX_VEL_X   = 0x0008;
  private static final int PROP_SCALE       = 0x0009;
  private static final int PROP_MAX_VEL_Y   = 0x000A;
  private static final int PROP_VARIANT     = 0x000B;
  private static final int PROP_FLAGS       = 0x000C;
  private static final int PROP_SEQUENCE    = 0x000D;

  /**
   * Per-prototype acquire flag: acquire raises it only from 0 to 1 and release lowers it only
   * while positive, so it never exceeds 1.
   */
  private static int[] refCounts;
  /**
   * Marks the image slots that packedData refers to; collectUnused only frees or reloads slots
   * marked here.
   */
  private static boolean[] imageLoaded;
  private static Image[] images;
  /**
   * Per base image slot; the low 7 bits are read as the number of variants stored in the
   * consecutive slots that start there.
   */
  private static byte[] imageFlags;
  /**
   * Per image slot, the number of part records that use it in acquired prototypes; a slot used by
   * three parts of one frame gains 3.
   */
  private static int[] imageRefCounts;

  /**
   * Templates indexed by type; readProperties and copyFrom require the type to be inside this
   * array.
   */
  public static Sprite[] prototypes;
  /**
   * Each sequence holds the loop count in slot 0 (0 or less loops forever), the type in slot 1 and
   * the behavior bits in slot 2, and its entries start at slot 6.
   */
  public short[][] sequences;
  public short[] currentSequence;
  /**
   * Set on each step: -1 while more than 4 slots remain after sequencePos, otherwise the sequence
   * index.
   */
  public int frameOverride = -1;
  /**
   * Next slot to read in currentSequence; 6 restarts the sequence and 0 marks it finished.
   */
  public int sequencePos;
  // Index of the current entry in the current sequence; it stays on the last one when the
  // sequence ends.
  public int frame;
  /**
   * Ticks left on the current entry; the next entry is applied when decrementing this reaches -1.
   */
  public int frameTimer;
  public int loopCount;
  /**
   * Index into frameData of the frame that is drawn and measured.
   */
  public int frameId;
  public int direction;
  public int forcedDirection = -1; // -1 = direcao calculada pela velocidade
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  public int offsetX = 0;
  public int offsetY = 0;
  /**
   * clampVelocity keeps velX within plus or minus this value and velY within 0 to maxSpeedY.
   */
  public int maxSpeedX = 200;
  public int maxSpeedY = 5;
  /**
   * Lifetime in ticks; when positive, update deactivates the sprite once tickCount exceeds it.
   */
  public int maxTicks = -1;
  public int tickCount = 0;
  public boolean active = true;
  public byte animTick;
  public short anchorX;
  public short anchorY;
  public int scale = 1; 
  public boolean running = false;
  public int type;
  public int flags;

  /**
   * Shared with every sprite copied from the same prototype.
   */
  public byte[][] frameData;
  public int variant;

  public int currentIndex = -1;
  public int useCount = 0;

  /**
   * -1 means every part is drawn.
   */
  public long defaultMask = -1;
  /**
   * Per frame, a list of part masks chosen by maskIndex; frames without masks stay null.
   */
  public long[][] frameMasks;
  public int maskIndex = -1;
  public boolean bitsLeftToRight = true; // true = mascara comeca no bit mais alto e desloca para a direita

  // 5 bytes por parte: x e y na imagem, largura, altura, indice da imagem
  public static byte[] packedData;

  /**
   * A value of 0 or less makes getWidth and getHeight recompute; update resets both to -1 on each
   * tick.
   */
  public int cachedWidth = -1;
  public int cachedHeight = -1;
  public int minX = -1;
  public int maxX = -1;
  public int minY = -1;
  public int maxY = -1;

  public static final int MODE_EXCLUDE = 0;
  public static final int MODE_GROUP_OFFSETS = 1;
  public int partMode = -1; // -1 = nenhum, 0 = esconde as partes em excludedIds, 1 = deslocamentos por grupo
  public int[] excludedIds;

  /**
   * Per group, part ids relative to baseId; paint reads every group in MODE_GROUP_OFFSETS, so each
   * one must be set.
   */
  public int[][] groupIds;
  public int[][] groupOffsetX;
  public int[][] groupOffsetY;
  /**
   * Per group, the index into that group's offset arrays that paint applies.
   */
  public int[] groupSelection;
  public int groupCount;
  public int baseId;

  /**
   * Reads the total part count, then for each image a run of parts: 4 bytes from the stream plus
   * the image slot byte, so 3 parts take 15 bytes. allocate must run first, because each part
   * marks imageLoaded.
   */
  public static void loadPackedData( DataInputStream dis ) throws IOException {
    packedData = new byte[ dis.readShort() * 5 ];

    int index = 0;
    short images = dis.readShort();
    
    for( int i = images; i > 0; --i ) {
      short count = dis.readShort();
      byte idx = dis.readByte();
      
      for( int j = count; j > 0; --j ) {
        dis.readFully( packedData, index, 4 );
        index += 4;
        packedData[ index++ ] = idx;
        imageLoaded[ idx & 0xFF ] = true;
      }
    }
  }

  /**
   * Must run before loadPackedData and before any image lookup, since both index these arrays.
   */
  public static void allocate( int maxImages ) {
    images = new Image[ maxImages ];
    imageLoaded = new boolean[ maxImages ];
    imageRefCounts = new int[ maxImages ];
    imageFlags = new byte[ maxImages ];
  }

  public Sprite() {
  }

  /**
   * Goes through copyFrom, so an out-of-range type throws and the prototype's useCount rises.
   */
  public Sprite( Sprite copy ) {
    copyFrom( copy );
  }

  /**
   * Reads a type byte, resets the fields from that prototype, then applies count tagged values. An
   * unknown tag reads only its tag byte.
   */
  public final void readProperties( DataInputStream dis ) throws IOException {
    type = dis.readByte() & 0xFF;

    copyFrom( prototypes[ type ] );
    variant = 0;

    // Runs count times; a count of 0 or less reads no properties.
    for( short count = dis.readShort(); --count >= 0; ) {
      switch( dis.readByte() ) {
        case PROP_ACTIVE: {
          active = dis.readBoolean();
          break;
        }

        case PROP_ANCHOR_X: {
          anchorX = dis.readShort();
          break;
        }

        case PROP_ANCHOR_Y: {
          anchorY = dis.readShort();
          break;
        }

        case PROP_SEQUENCE: {
          // Only records the index; currentSequence is not set until setAnimation runs.
          currentIndex = dis.readByte();
          break;
        }

        case PROP_LIFETIME: {
          maxTicks = dis.readShort();
          break;
        }

        case PROP_MAX_VEL_X: {
          maxSpeedX = dis.readByte();
          break;
        }

        case PROP_MAX_VEL_Y: {
          maxSpeedY = dis.readByte();
          break;
        }

        case PROP_OFFSET_X: {
          offsetX = dis.readByte();
          break;
        }

        case PROP_OFFSET_Y: {
          offsetY = dis.readByte();
          break;
        }

        case PROP_POS_X: {
          posX = dis.readShort();
          break;
        }

        case PROP_POS_Y: {
          posY = dis.readShort();
          break;
        }

        case PROP_SCALE: {
          // Masked to 0..255, while the other byte properties keep their sign (-128..127).
          scale = dis.readByte() & 0xFF;
          break;
        }

        case PROP_VARIANT: {
          variant = dis.readByte();
          break;
        }

        case PROP_FLAGS: {
        	flags = dis.readInt();
        	break;
        }
      }
    }
  }

  /**
   * After two ignored shorts, the option word's bit value 1 enables per-frame headers and masks, 2
   * stores masks as longs rather than ints, and 4 sets the mask bit order.
   */
  public final void loadFrames( DataInputStream dis ) throws IOException {
    dis.readShort();
    dis.readShort();

    long bits;
    boolean optional = ((bits = dis.readLong()) & 1) != 0;
    boolean longMasks = (bits & 2) != 0;

    bitsLeftToRight = (bits & 4) != 0;

    // cria frames
    frameData = new byte[ dis.readShort() ][];

    for( int i = 0; i < frameData.length; ++i ) {
      // 5 header bytes plus 4 per part, so a frame with 3 parts gets 17 bytes.
      frameData[ i ] = new byte[ 5 + ( dis.readShort() << 2 ) ];

      // With the option set, the header, the mask list and the part records are read separately;
      // otherwise the whole frame is read in one block.
      if( optional ) {
        dis.readFully( frameData[ i ], 0, 5 );
        short maskCount;
        if( ( maskCount = dis.readShort() ) > 0 ) {
          ( frameMasks != null ? frameMasks : ( frameMasks = new long[ frameData.length ][] ) )[ i ] = new long[ maskCount ];

          for( int j = 0; j < maskCount; ++j ) {
            if( longMasks )
              frameMasks[ i ][ j ] = dis.readLong();
            else
              frameMasks[ i ][ j ] = dis.readInt();
          }
        }

        if( frameData[ i ].length - 5 > 0 )
          dis.readFully( frameData[ i ], 5, frameData[ i ].length - 5 );
      } else
        dis.readFully( frameData[ i ] );
    }

    // cria sequencias
    sequences = new short[ dis.readShort() ][];

    for( int i = 0; i < sequences.length; ++i ) {
      short len = dis.readShort();
      byte flag = dis.readByte();
      // Entries take 4 slots each for every type except exactly SEQUENCE_FRAMES, which takes 2; 3
      // entries of type 0 give 6 + 12 = 18 slots.
      short[] seq = new short[ 6 + ( ( flag != SEQUENCE_FRAMES ? 4 : 2 ) * len ) ];

      seq[ 1 ] = flag;
      // The loop count and behavior are stored as signed bytes.
      seq[ 0 ] = dis.readByte(); // loops
      seq[ 2 ] = dis.readByte(); // behavior

      for( int j = 6; j < seq.length; ++j )
        seq[ j ] = dis.readShort();

      // Slot 3 is never read; it is set to 32767 after the entries are read.
      seq[ 3 ] = 32767;
      sequences[ i ] = seq;
    }
  }
  
  /**
   * paint and update do nothing until running is set, and the lifetime counter restarts here.
   */
  public final void start() {
    running = true;
    tickCount = 0;
  }
  
  public final void stop() {
    running = false;
  }

  /**
   * Inclusive overlap test of the two header boxes, each moved by its sprite's position; a
   * left-facing sprite uses mirrored horizontal bounds.
   */
  public final boolean intersects( Sprite o ) {
    return posX + getBoundsRight() >= o.posX + o.getBoundsLeft() &&
      posX + getBoundsLeft() <= o.posX + o.getBoundsRight() &&
      posY + getBoundsBottom() >= o.posY + o.getBoundsTop() &&
      posY + getBoundsTop() <= o.posY + o.getBoundsBottom();
  }

  public final boolean containsPoint( int x, int y ) {
    return posX + getBoundsRight() >= x &&
      posX + getBoundsLeft() <= x &&
      posY + getBoundsBottom() >= y &&
      posY + getBoundsTop() <= y;
  }

  /**
   * Tests only this sprite's position point against o's box, so this sprite's own size plays no
   * part.
   */
  public final boolean contains( Sprite o ) {
    return posX >= o.posX + o.getBoundsLeft() &&
      posX <= o.posX + o.getBoundsRight() &&
      posY >= o.posY + o.getBoundsTop() &&
      posY <= o.posY + o.getBoundsBottom();
  }

  /**
   * Computed lazily; after a failed compute the width is 0, so it is recomputed on each call.
   */
  public final int getWidth() {
    if( cachedWidth <= 0 )
      computeBounds();

    return cachedWidth;
  }

  public final int getHeight() {
    if( cachedHeight <= 0 )
      computeBounds();

    return cachedHeight;
  }

  /**
   * Measures the current frame from each part's offset and source size. Parts at dx -4 width 8 and
   * dx 2 width 6 give minX -4 and maxX 8, so the width is 12. Any exception, such as an
   * out-of-range id, sets both sizes to 0.
   */
  private void computeBounds() {
    try {
      byte[] frame = frameData[ frameId ];
      minX = Integer.MAX_VALUE;
      maxX = Integer.MIN_VALUE;
      minY = Integer.MAX_VALUE;
      maxY = Integer.MIN_VALUE;
      
      for( int i = 5; i < frame.length; ) {
        // dados do frame no vetor de bytes
        byte dx = frame[ i++ ];
        byte dy = frame[ i++ ];
        // Big-endian 16-bit id; a high byte of 0x80 or more makes it negative through the short
        // cast.
        int id = ( short )( ( short )( frame[ i++ ] & 0xFF ) << 8 ) |
          ( short )( frame[ i++ ] & 0xFF );
        
        // dados da imagem (source) no vetor de bytes
        int src = id * 5 + 2;

        byte width = packedData[ src++ ];
        byte height = packedData[ src ];

        if( dx < minX )
          minX = dx;

        if( dx + width > maxX )
          maxX = dx + width;

        if( dy < minY )
          minY = dy;

        if( dy + height > maxY )
          maxY = dy + height;
      }

      cachedWidth = maxX - minX;
      cachedHeight = maxY - minY;
    } catch( Exception e ) {
      cachedWidth = cachedHeight = 0;
    }
  }

  /**
   * Sets up the group tables for MODE_GROUP_OFFSETS; selections start at 0.
   */
  public final void allocateFrames( int numGroups ) {
    groupIds = new int[ numGroups ][];
    groupOffsetX = new int[ numGroups ][];
    groupOffsetY = new int[ numGroups ][];
    groupSelection = new int[ numGroups ];
    groupCount = numGroups;
  }

  public final void setFrameGroup( int groupIndex, int[] ids, int[] offsetX, int[] offsetY ) {
    groupIds[ groupIndex ] = ids;
    groupOffsetX[ groupIndex ] = offsetX;
    groupOffsetY[ groupIndex ] = offsetY;
  }

  public final void setGroupSelection( int groupIndex, int index ) {
    groupSelection[ groupIndex ] = index;
  }

  /**
   * Builds the ids firstId through lastId inclusive, so 3 and 5 give {3, 4, 5}.
   */
  public final void setFrameGroupRange( int groupIndex, int firstId, int lastId, int[] offsetX, int[] offsetY ) {
    int[] ids = new int[ lastId - firstId + 1 ];

    for( int i = firstId; i <= lastId; ++i )
      ids[ i - firstId ] = i;

    setFrameGroup( groupIndex, ids, offsetX, offsetY );
  }

  /**
   * Draws only while running and active, and returns false on every path.
   */
  public final boolean paint( Graphics g, int viewX, int viewY ) {
    if( !running || !active )
      return false;

    int drawX = viewX + posX;
    int drawY = viewY + posY;
    int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;

    // The stored direction is also what the bounds methods use.
    direction = resolveDirection();
    byte[] frame = frameData[ frameId ];
    byte flipMethod = frame[ 0 ];

    // UP and unknown directions draw untransformed; a FRAME_MIRROR_H frame flips only when facing
    // left.
    switch( direction ) {
      case DIR_RIGHT: {
        if( flipMethod == FRAME_ROTATE )
          transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
        break;
      }

      case DIR_DOWN: {
        // TRANS_MIRROR_ROT180 is a vertical mirror.
        if( flipMethod == FRAME_MIRROR_V )
          transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        else if( flipMethod == FRAME_ROTATE )
          transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        break;
      }

      case DIR_LEFT: {
        if( flipMethod == FRAME_MIRROR_H )
          transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        else if( flipMethod == FRAME_ROTATE )
          transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
        break;
      }
    }

    // maskIndex applies only when the current frame has masks; otherwise defaultMask is used.
    long mask = -1;

    if( maskIndex >= 0 && frameMasks[ frameId ] != null )
      mask = frameMasks[ frameId ][ maskIndex ];
    else
      mask = defaultMask;

    // One bit per part. In left-to-right order the first part uses the highest bit, so 3 parts
    // start at bit 2 (value 4); otherwise the first part uses bit 0.
    long maskOffset = bitsLeftToRight ? 1L << ( ( ( frame.length - 5 ) >> 2 ) - 1 ) : 1;

    for( int i = 5; i < frame.length; ) {
      // testa a mascara de partes se houver uma
      // se o bit estiver desligado, pula a parte e continua
      if( mask != -1 && i < 251 && ( mask & maskOffset ) == 0 ) {
        i += 4;

        if( bitsLeftToRight )
          maskOffset >>= 1;
        else
          maskOffset <<= 1;

        continue;
      } else {
        if( bitsLeftToRight )
          maskOffset >>= 1;
        else
          maskOffset <<= 1;
      }

      // dados do frame no vetor de bytes
      int dx = frame[ i++ ];
      int dy = frame[ i++ ];
      int id = ( short )( ( short )( frame[ i++ ] & 0xFF ) << 8 ) |
        ( short )( frame[ i++ ] & 0xFF );

      // excludedIds must be non-null in this mode; ids are compared before baseId is subtracted.
      if( partMode == MODE_EXCLUDE ) { // esconde as partes listadas em excludedIds
        boolean exclude = false;

        for( int j = 0; j < excludedIds.length; ++j ) {
          if( id == excludedIds[ j ] )
            exclude = true;
        }

        if( exclude )
          continue;
      }

      int overrideX = 0;
      int overrideY = 0;

      // If a part id appears in several groups, the last matching group supplies the offset.
      if( partMode == MODE_GROUP_OFFSETS ) { // aplica o deslocamento selecionado do grupo da parte
        int local = id - baseId;

        for( int index = 0; index < groupCount; ++index ) {
          int[] ids = groupIds[ index ];
          int sel = groupSelection[ index ];

          for( int j = 0; j < ids.length; ++j ) {
            if( local == ids[ j ] ) {
              overrideX = groupOffsetX[ index ][ sel ]; // selecao de overrides
              overrideY = groupOffsetY[ index ][ sel ];
            }
          }
        }
      }

      // dados da imagem (source) no vetor de bytes
      int src = id * 5;
      int srcX = packedData[ src++ ] & 0xFF;
      int srcY = packedData[ src++ ] & 0xFF;
      byte srcWidth = packedData[ src++ ];
      byte srcHeight = packedData[ src++ ];
      int srcId = packedData[ src ] & 0xFF;

      if( overrideX == Integer.MAX_VALUE ) // deslocamento MAX_VALUE esconde a parte
        continue;

      // The group offsets move the source rectangle inside the image, not the place the part is
      // drawn on screen.
      int x = srcX + overrideX;
      int y = srcY + overrideY;

      short imageFlag = imageFlags[ srcId ];
      // The variant is used only when it is below the slot's variant count; otherwise the base
      // image at srcId is drawn.
      int v = variant < ( imageFlag & 0x7F ) ? variant : 0;
      Image img = images[ srcId + v ];

      // Mirrors the part's offset around the sprite origin: facing left, dx 2 with width 6 becomes
      // -8, so the part spans -8..-2 instead of 2..8.
      if( flipMethod == FRAME_MIRROR_H || flipMethod == FRAME_MIRROR_V || flipMethod == FRAME_ROTATE || flipMethod == 8 ) {
        // dependendo da direcao, compensa soh o tamanho do source (srcWidth/srcHeight)
        switch( direction ) {
          case DIR_DOWN: {
            dy = -dy - srcHeight;
            break;
          }

          case DIR_LEFT: {
            dx = -dx - srcWidth;
            break;
          }

          default: ;
        }
      }

      int pixX = dx + drawX;
      int pixY = dy + drawY;

      // A missing image ends painting, so the parts after it are not drawn.
      if( img == null )
        return false;

      // consulta as dimensoes da imagem sem usar o resultado
      if( srcWidth <= img.getWidth() && x <= img.getWidth() )
        img.getWidth();

      if( srcHeight <= img.getHeight() && y <= img.getHeight() )
        img.getHeight();

      // An exception from drawRegion is ignored, so the remaining parts still draw.
      try {
        g.drawRegion( img, x, y, srcWidth, srcHeight, transform, pixX, pixY, Graphics.TOP | Graphics.LEFT );
      } catch( Exception e ) {
      }
    }

    return false;
  }

  /**
   * Returns forcedDirection (and stores it) or a direction from velocity by frame type. At rest, a
   * horizontal mirror keeps a left or right direction and otherwise faces left. Rotating frames
   * favour the larger axis and send ties to the vertical, so velX 3 and velY -3 give DIR_UP.
   */
  private int resolveDirection() {
    if( forcedDirection >= 0 )
      return this.direction = forcedDirection;

    int dir = direction;

    switch( frameData[ frameId ][ 0 ] ) {
      case FRAME_MIRROR_H: {
        if( velX != 0 )
          dir = velX >= 0 ? DIR_RIGHT : DIR_LEFT;
        else if( dir != DIR_RIGHT && dir != DIR_LEFT )
          dir = DIR_LEFT;
        break;
      }

      case FRAME_MIRROR_V: {
        if( velY != 0 )
          dir = velY >= 0 ? DIR_DOWN : DIR_UP;
        else if( dir != DIR_DOWN && dir != DIR_UP )
          dir = DIR_UP;
        break;
      }

      case FRAME_ROTATE: {
        if( Math.abs( velY ) >= Math.abs( velX ) ) {
          if( velY != 0 )
            dir = velY >= 0 ? DIR_DOWN : DIR_UP;
        } else if( velX != 0 )
          dir = velX >= 0 ? DIR_RIGHT : DIR_LEFT;
        break;
      }
    }

    return dir;
  }

  /**
   * The sequence is stepped before moving, so a velocity set by this step applies in the same
   * tick. With maxTicks 10, the 11th running update deactivates the sprite.
   */
  public final void update() {
    cachedWidth = cachedHeight = -1;
    
    if( !running )
      return;

    advanceSequence();
    animTick++;
    posX += velX;
    posY += velY;
    ++tickCount;

    if( maxTicks > 0 && tickCount > maxTicks ) {
      active = false;
      stop();
    }
  }

  /**
   * Out-of-range indexes are ignored. The zero timer makes the next update apply the first entry,
   * and frame -1 becomes 0 there.
   */
  public final void setAnimation( int index ) {
    if( index >= 0 && index < sequences.length ) {
      currentSequence = sequences[ index ];
      sequencePos = 6;
      loopCount = 0;
      frameTimer = 0;
      currentIndex = index;
      animTick = 0;
      frame = -1;
    }
  }

  public static final int SEQUENCE_VELOCITY = 0x00;   // define a velocidade
  public static final int SEQUENCE_ACCELERATE = 0x01; // soma a velocidade
  public static final int SEQUENCE_PATH = 0x02;       // caminho com posicoes absolutas
  public static final int SEQUENCE_DELTA = 0x03;      // movimento por deslocamentos
  public static final int SEQUENCE_FRAMES = 0x04;     // so troca de frames
  public static final int SEQUENCE_FLAGS = 0x10;      // cada entrada traz o id do frame

  /**
   * Counts entries only for types that carry frame ids; other types give 0. A SEQUENCE_FRAMES
   * sequence of 18 slots gives 1 + 11 / 2 = 6.
   */
  public final int frameCount( int index ) {
    short[] seq = sequences[ index ];

    if( ( seq[ 1 ] & SEQUENCE_FLAGS ) > 0 || seq[ 1 ] == SEQUENCE_FRAMES ) {
      int N = seq.length;

      if( seq[ 1 ] != SEQUENCE_FRAMES )
        return 1 + ( ( N - 6 - 3 ) / 4 );

      return 1 + ( ( N - 6 - 1 ) / 2 );
    }

    return 0;
  }

  public static final int BEHAVIOR_DELETE = 2;
  public static final int BEHAVIOR_DEACTIVATE = 4;

  /**
   * An entry with time t stays for t ticks, and time 0 applies the following entry in the same
   * call, because the loop condition decrements the new timer straight away.
   */
  private void advanceSequence() {
    short[] seq = currentSequence;
    int id = currentIndex;

    // Nothing happens without a sequence or once it has finished (position 0).
    if( seq == null || sequencePos <= 0 ) return;

    while( --frameTimer == -1 ) {
      frameOverride = sequencePos < seq.length - 4 ? -1 : id;

      if( sequencePos == seq.length ) { // end of sequence?
        // With seq[0] equal to 2, the first end restarts and the second end finishes, so the
        // sequence plays twice.
        if( ++loopCount < seq[ 0 ] || seq[ 0 ] <= 0 ) {
          sequencePos = 6;
          frame = -1;

          // Path and delta sequences wait one tick, so the restart takes effect on the next tick.
          if( seq[ 1 ] != SEQUENCE_PATH && seq[ 1 ] != SEQUENCE_DELTA )
            frameTimer = 0;
          else
            frameTimer = 1;

          continue;
        }

        // Finishing clears the sequence, then applies the behavior bits from slot 2.
        sequencePos = 0;
        currentSequence = null;
        currentIndex = -1;

        if( ( seq[ 2 ] & BEHAVIOR_DELETE ) > 0 ) // desativa a sprite
          active = false;

        if( ( seq[ 2 ] & BEHAVIOR_DEACTIVATE ) > 0 )
          stop();

        break;
      }

      frameTimer = seq[ sequencePos++ ];
      frame++;

      int offsetX = 0;
      short offsetY = 0;

      if( seq[ 1 ] != SEQUENCE_FRAMES ) {
        offsetX = seq[ sequencePos++ ];
        offsetY = seq[ sequencePos++ ];
      }

      if( ( seq[ 1 ] & SEQUENCE_FLAGS ) > 0 || seq[ 1 ] == SEQUENCE_FRAMES )
        frameId = seq[ sequencePos++ ];

      // frame espelhado virado para a esquerda inverte o deslocamento em x
      if( frameData[ frameId ][ 0 ] == FRAME_MIRROR_H && resolveDirection() == DIR_LEFT )
        offsetX = -offsetX;

      // Only the low nibble picks the movement, so the SEQUENCE_FLAGS bit does not change it.
      switch( seq[ 1 ] & 0xF ) {
        case SEQUENCE_VELOCITY: {
            velX = offsetX;
            velY = offsetY;
            break;
          }

        case SEQUENCE_ACCELERATE: {
            velX += offsetX;
            velY += offsetY;
            break;
          }

        case SEQUENCE_PATH:
        case SEQUENCE_DELTA:
          {
            if( seq[ 1 ] == SEQUENCE_PATH ) {
              // definir nova posicao absoluta para a sprite
              posX = seq[ sequencePos++ ];
              posY = seq[ sequencePos++ ];
            }

            // next is the slot that receives the following entry's time; at the end of the entries
            // it wraps to 6 while loops remain, or becomes -1 when the last loop ends, which also
            // stops movement.
            int next = sequencePos + 3; // indice da proxima entrada
            if( ( seq[ 1 ] & SEQUENCE_FLAGS ) > 0 )
              ++next;

            if( next == seq.length ) { // fim das entradas?
              if( ++loopCount >= seq[ 0 ] && seq[ 0 ] > 0 ) {
                // fim do movimento
                velX = velY = 0;
                next = -1;
              } else
                next = 6;
            }

            if( next >= 0 ) {
              int x = seq[ sequencePos++ ];
              int y = seq[ sequencePos++ ];

              if( seq[ 1 ] == SEQUENCE_PATH ) { // no caminho, a velocidade eh a distancia ate o proximo ponto
                // The velocity is the next point minus this one, so moving from x 10 to x 50 gives
                // 40 before clamping.
                x = seq[ next + 1 ] - x;
                y = seq[ next + 2 ] - y;
              }

              clampVelocity( x, y );

              // Writes the next entry's time as distance over speed. Example: x 40 at speed 8 adds
              // 5 ticks. With both velocities 0 it adds nothing.
              seq[ next ] = ( short )( seq[ sequencePos ] + ( velX != 0 ? x / velX : velY != 0 ? y / velY : 0 ) );
            }

            break;
          }

        default: {break;}
      }
    }
  }

  /**
   * Horizontal speed is kept symmetric, but vertical speed is held between 0 and maxSpeedY: with
   * maxSpeedY 5, -3 becomes 0 and 9 becomes 5.
   */
  private void clampVelocity( int vx, int vy ) {
    velX = vx;

    if( velX > maxSpeedX )
      velX = maxSpeedX;
    else if( velX < -maxSpeedX )
      velX = -maxSpeedX;

    velY = vy;

    if( velY > maxSpeedY )
      velY = maxSpeedY;
    else if( velY < 0 )
      velY = 0;
  }

  /**
   * Facing left swaps and negates the header bounds, so left -4 and right 10 become -10 and 4.
   */
  private int getBoundsLeft() {
    int dir = forcedDirection != -1 ? forcedDirection : direction;
    return dir != DIR_LEFT ? frameData[ frameId ][ 1 ] : - frameData[ frameId ][ 3 ];
  }

  private int getBoundsTop() {
    return frameData[ frameId ][ 2 ];
  }

  private int getBoundsRight() {
    int dir = forcedDirection != -1 ? forcedDirection : direction;
    return dir != DIR_LEFT ? frameData[ frameId ][ 3 ] : - frameData[ frameId ][ 1 ];
  }

  /**
   * One less than the header bottom, so the inclusive tests treat the header bottom as exclusive.
   */
  private int getBoundsBottom() {
    return frameData[ frameId ][ 4 ] - 1;
  }

  public static void allocateSprites( int maxSprites ) {
    prototypes = new Sprite[ maxSprites ];
    refCounts = new int[ maxSprites ];
  }

  /**
   * Shares the frameData, frameMasks and sequences arrays with the source instead of copying them.
   * frameId, running and the timers keep their current values. Every copy increments the
   * prototype's useCount, and this sprite stores the new value.
   */
  private void copyFrom( Sprite other ) {
    if( ( type = other.type ) < 0 || type >= prototypes.length )
      throw new IllegalArgumentException();

    frameMasks = other.frameMasks;
    bitsLeftToRight = other.bitsLeftToRight;
    maskIndex = other.maskIndex;
    variant = other.variant;
    frameData = other.frameData;
    active = other.active;
    posX = other.posX;
    posY = other.posY;
    velX = other.velX;
    velY = other.velY;
    anchorX = other.anchorX;
    anchorY = other.anchorY;
    offsetX = other.offsetX;
    offsetY = other.offsetY;
    maxSpeedX = other.maxSpeedX;
    maxSpeedY = other.maxSpeedY;
    scale = other.scale;
    maxTicks = other.maxTicks;

    useCount = ++( prototypes[ type ].useCount );
    sequences = other.sequences;
  }

  /**
   * Only the first acquire counts, so one release undoes any number of acquires.
   */
  public static void acquire( int index ) {
    if( refCounts[ index ] == 0 ) {
      ++refCounts[ index ];
      prototypes[ index ].adjustRefs( 1 );
    }
  }

  public static void acquireAndCollect( int index ) {
    acquire( index );
    collectUnused();
    System.gc();
  }

  public static void release( int index ) {
    if( refCounts[ index ] > 0 ) {
      --refCounts[ index ];
      prototypes[ index ].adjustRefs( -1 );
    }
  }

  /**
   * Covers every frame of the prototype, so all of its images gain or lose references together.
   */
  private void adjustRefs( int delta ) {
    for( int i = 0; i < frameData.length; ++i )
      adjustSubRefs( i, delta );
  }

  private void adjustSubRefs( int frame, int delta ) {
    byte[] data = frameData[ frame ];

    for( int i = 5; i < data.length; ) {
      i += 2; // pula dx dy
      int id = ( short )( ( short )( data[ i++ ] & 0xFF ) << 8 ) |
        ( short )( data[ i++ ] & 0xFF );
      int src = id * 5;
      // Byte 4 of the part's packedData record holds the image slot.
      int srcId = packedData[ src + 4 ] & 0xFF;
      imageRefCounts[ srcId ] += delta;
    }
  }

  /**
   * The first pass frees unreferenced loaded slots together with their variant slots. The second
   * pass reloads each referenced slot that is missing from the resource "/s" plus its index. A
   * failed load is ignored and leaves the slot null, which stops paint at that part.
   */
  public static void collectUnused() {
    int maxImages = imageRefCounts.length;

    for( int i = 0; i < maxImages; ++i ) {
      if( imageLoaded[ i ] && imageRefCounts[ i ] == 0 ) {
        if( images[ i ] != null ) {
          images[ i ] = null;

          // The count is read before the flags are cleared, and it covers the slots from i to i +
          // count - 1.
          int count = imageFlags[ i ] & 0x7F; // numero de variantes

          imageFlags[ i ] = 0;

          for( int j = 0; j < count; ++j )
            images[ i + j ] = null;
        }
      }
    }

    for( int i = 0; i < maxImages; ++i ) {
      if( imageLoaded[ i ] && imageRefCounts[ i ] > 0 ) {
        if( images[ i ] == null ) {
          try {
            DataInputStream dis = new DataInputStream( Main.openResource( "/s" + i ) );
            loadImages( dis, images, imageFlags, i, -1, true );
            dis.close();
          } catch( Exception e ) {
          }
        }
      }
    }
  }

  /**
   * Reads a header byte, the base image size and its bytes; header bit value 2 clear means a
   * single image. A negative variants argument builds every variant into the consecutive slots
   * from start, otherwise only the requested one is built and the other patch blocks are skipped.
   * Each variant copies the base and applies only its own patches (a short offset and a byte), so
   * they do not build on each other. A size of 0 returns before any slot or flag changes.
   */
  private static void loadImages( DataInputStream dis, Image[] imgs, byte[] flags, int start, int variants, boolean frameMod ) throws IOException {
    short variantBits = 0;
    Image image = null;

    byte header = dis.readByte(); // cabecalho
    short size = dis.readShort(); // size

    boolean singleImage = false;
    if( ( header & 2 ) == 0 ) { // arquivo sem variantes
      singleImage = true;
      variants = 0;
    }

    if( size == 0 ) {
      return;
    }

    byte[] data = new byte[ size ];
    dis.readFully( data );

    short imageCount = 1;

    if( !singleImage ) {
      imageCount = dis.readShort(); // numero de variantes
    }

    if( variants < 0 ) {
      // carrega todas as variantes; cada uma troca bytes da imagem base
      int index = start;
      byte[] patched = new byte[ size ];

      for( int i = 0; i < imageCount; ++i ) {
        variantBits |= 1 << ( 8 + i );
        System.arraycopy( data, 0, patched, 0, data.length );

        if( i > 0 ) {
          // A count byte of 0 means the next short holds the count, so 0 followed by 300 gives 300
          // patches.
          int patches = dis.readByte() & 0xFF;

          if( patches == 0 )
            patches = dis.readShort();

          for( int j = 0; j < patches; ++j )
            patched[ dis.readShort() ] = dis.readByte();
        }

        // Slots that already hold an image are not replaced.
        if( imgs[ index ] == null ) {
          try {
            imgs[ index ] = Image.createImage( patched, 0, patched.length );
          } catch( Exception e ) {
          }
        }

        ++index;
      }
    } else {
      int overrideCount = 0;

      // Skips blocks 1 to variants - 1, then applies block variants to the base bytes.
      if( variants > 0 ) {
        // pula as variantes anteriores
        while( ++overrideCount < variants ) {
          int patches = dis.readByte() & 0xFF;

          if( patches == 0 )
            patches = dis.readShort();

          dis.skipBytes( patches * 3 );
        }

        int patches = dis.readByte() & 0xFF;

        if( patches == 0 )
          patches = dis.readShort();

        for( int i = 0; i < patches; ++i )
          data[ dis.readShort() ] = dis.readByte();
      }

      variantBits = ( short )( 1 << ( 8 + variants ) );

      // frameMod places the image at start + variants; without it the image goes to start.
      if( ( frameMod && imgs[ start + variants ] == null ) || ( !frameMod && imgs[ start ] == null ) ) {
        try {
          image = Image.createImage( data, 0, data.length );
        } catch( Exception e ) {
        }

        if( frameMod )
          imgs[ start + variants ] = image;
        else
          imgs[ start ] = image;
      }

      // pula as variantes restantes
      while( ++overrideCount < imageCount ) {
        int patches = dis.readByte() & 0xFF;

        if( patches == 0 )
          patches = dis.readShort();

        dis.skipBytes( patches * 3 );
      }
    }

    // The variant count goes in the low bits, and header bit value 4 sets 0x80, which paint masks
    // off.
    flags[ start ] = ( byte )imageCount;
    flags[ start ] |= variantBits;

    if( ( header & 4 ) != 0 )
      flags[ start ] |= 0x80;
  }
}
