/*
 * Combines a static cache with per-sprite state. The cache holds image sets, a table of 5-byte
 * region records read by loadVertices, and template sprites with reference counts. Instances copy
 * a template's shared frame and animation arrays (copyFrom, loadProps), play step-based animations
 * that drive dx/dy (animate, update), and paint each frame part as an image region. initCache must
 * run before loadVertices, and initSprites before any copy. acquire and release feed per-image
 * reference counts that cleanup uses to drop unused image sets and load the needed ones.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   /**
    * Indexed by image id; a set with several variants fills consecutive slots starting at its id,
    * and the low 7 bits of imageFlags hold the variant count.
    */
   private static Image[] images;
   private static byte[] imageFlags;
   private static boolean[] imageLoaded;
   private static int[] imageRefs;
   /**
    * Each animation is a short array with a 6-entry header; its steps start at index 6.
    */
   public short[][] animations;
   public short[] currentAnim;
   /**
    * Read position in currentAnim: 6 is the first step, 0 means finished and -1 means cleared;
    * animate only runs while it is above 0.
    */
   private int animPos;
   /**
    * Counts down once per animate pass, and the next step is read when it reaches -1.
    */
   private int frameTimer;
   private int loopCount;
   public int variant;
   /**
    * 0 to 3, as set by computeDirection: 1 for positive dx, 3 for negative dx, 2 for positive dy,
    * 0 for negative dy.
    */
   public int direction;
   /**
    * -1 means not forced; any other value overrides computeDirection and the facing used by the
    * bounds.
    */
   public int forcedDirection = -1;
   public int x;
   public int y;
   public int dx;
   public int dy;
   public int hitOffsetX = 0;
   public int hitOffsetY = 0;
   public int hitSize = 200;
   public int stepSize = 5;
   public int lifetime = -1;
   public int age = 0;
   public boolean visible = true;
   // Draw layer of the sprite; trail marks use 1.
   public int layer;
   public short anchorX;
   public short anchorY;
   public int scale = 100;
   public byte groupId = -1;
   public boolean running = false;
   public int spriteIndex;
   public int userData;
   /**
    * Per frame: byte 0 is the frame type, bytes 1 to 4 are the left, top, right and bottom bounds,
    * then 4 bytes per part hold x, y and a big-endian record index into vertexData.
    */
   public byte[][] frames;
   public int imageOffset;
   private boolean dirty = false;
   public int currentAnimIndex = -1;
   public int instanceCount = 0;
   /**
    * -1 draws every part; otherwise each part has one bit, and a clear bit hides that part.
    */
   public long frameMask = -1L;
   public long[][] frameMasks;
   public int maskIndex = -1;
   /**
    * When true, the first part is tested against the highest bit and later parts against lower
    * bits; when false, the first part uses bit 0.
    */
   public boolean bigMask = true;
   public static byte[] vertexData;
   public static Sprite[] sprites;
   private static int[] spriteRefs;

   public static final void loadVertices(DataInputStream in) throws IOException {
      // The leading short is the total record count, and each record needs 5 bytes.
      vertexData = new byte[in.readShort() * 5];
      int pos = 0;
      short groupCount = in.readShort();

      for(int group = groupCount; group > 0; --group) {
         short vertexCount = in.readShort();
         byte imageId = in.readByte();

         // each record: 4 bytes of region data followed by the image id
         for(int vertex = vertexCount; vertex > 0; --vertex) {
            in.readFully(vertexData, pos, 4);
            pos += 4;
            vertexData[pos++] = imageId;
            // Marks every image a record points to, so cleanup only ever handles images some
            // record uses.
            imageLoaded[imageId & 255] = true;
         }
      }

   }

   public static final void initCache(int count) {
      images = new Image[count];
      imageLoaded = new boolean[count];
      imageRefs = new int[count];
      imageFlags = new byte[count];
   }

   public Sprite() {
   }

   public Sprite(Sprite source) {
      this.copyFrom(source);
   }

   public final void loadProps(DataInputStream in) throws IOException {
      // The first byte picks the template; copying it first means only the tagged properties that
      // follow differ from it.
      this.spriteIndex = in.readByte() & 255;
      this.copyFrom(sprites[this.spriteIndex]);
      this.imageOffset = 0;
      short propCount = in.readShort();

      while(--propCount >= 0) {
         switch(in.readByte()) {
         case 0:
            this.lifetime = in.readShort();
            break;
         case 1:
            this.anchorX = in.readShort();
            break;
         case 2:
            this.anchorY = in.readShort();
            break;
         case 3:
            this.hitOffsetX = in.readByte();
            break;
         case 4:
            this.hitOffsetY = in.readByte();
            break;
         case 5:
            this.visible = in.readBoolean();
            break;
         case 6:
            this.x = in.readShort();
            break;
         case 7:
            this.y = in.readShort();
            break;
         case 8:
            this.hitSize = in.readByte();
            break;
         case 9:
            // Scale is stored in percent, so a byte of 2 becomes 200.
            this.scale = in.readByte() * 100;
            break;
         case 10:
            this.stepSize = in.readByte();
            break;
         case 11:
            this.imageOffset = in.readByte();
            break;
         case 12:
            this.userData = in.readInt();
            break;
         case 13:
            this.currentAnimIndex = in.readByte();
            break;
         case 14:
            // A nonzero byte forces facing 3 and zero forces facing 1.
            this.forcedDirection = in.readByte() != 0 ? 3 : 1;
         }
      }

   }

   public final void loadFrames(DataInputStream in) throws IOException {
      // The two leading shorts are read and discarded.
      in.readShort();
      in.readShort();
      long flags = in.readLong();
      boolean hasMasks = (flags & 1L) != 0L;
      boolean longMasks = (flags & 2L) != 0L;
      this.bigMask = (flags & 4L) != 0L;
      short frameCount = in.readShort();
      this.frames = new byte[frameCount][];

      for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
         // A frame with 3 parts takes 5 + 3*4 = 17 bytes.
         byte[] frame = new byte[5 + in.readShort() * 4];
         if (hasMasks) {
            in.readFully(frame, 0, 5);
            short maskCount;
            if ((maskCount = in.readShort()) > 0) {
               if (this.frameMasks == null) {
                  // Allocated on the first frame that has masks, so frameMasks stays null when no
                  // frame has any.
                  this.frameMasks = new long[frameCount][];
               }

               this.frameMasks[frameIndex] = new long[maskCount];

               for(int maskPos = 0; maskPos < maskCount; ++maskPos) {
                  if (longMasks) {
                     this.frameMasks[frameIndex][maskPos] = in.readLong();
                  } else {
                     // The int is sign-extended when widened, so a negative int sets the upper 32
                     // bits too.
                     this.frameMasks[frameIndex][maskPos] = (long)in.readInt();
                  }
               }
            }

            if (frame.length - 5 > 0) {
               in.readFully(frame, 5, frame.length - 5);
            }
         } else {
            in.readFully(frame);
         }

         this.frames[frameIndex] = frame;
      }

      this.animations = new short[in.readShort()][];

      // header: [0] loop count, [1] type, [2] end flags, [3] unused marker; steps follow from index 6
      for(int animIndex = 0; animIndex < this.animations.length; ++animIndex) {
         short stepCount = in.readShort();
         byte animType = in.readByte();
         // Type 4 steps hold a duration and a variant; other steps hold a duration, dx, dy and a
         // variant. Three type-0 steps give 6 + 12 = 18 shorts.
         short[] anim = new short[6 + (animType == 4 ? 2 : 4) * stepCount];
         anim[1] = animType;
         anim[0] = in.readByte();
         anim[2] = in.readByte();

         for(int pos = 6; pos < anim.length; ++pos) {
            anim[pos] = in.readShort();
         }

         anim[3] = Short.MAX_VALUE;
         this.animations[animIndex] = anim;
      }

   }

   public final void start() {
      this.running = true;
      this.age = 0;
   }

   public final void stop() {
      this.running = false;
   }

   public final boolean overlaps(Sprite other) {
      // Inclusive box test: each box is the frame bounds added to the sprite position, so touching
      // edges count as overlap.
      return this.x + this.getRight() >= other.x + other.getLeft() && this.x + this.getLeft() <= other.x + other.getRight() && this.y + this.getBottom() >= other.y + other.getTop() && this.y + this.getTop() <= other.y + other.getBottom();
   }

   public final boolean containsPoint(int px, int py) {
      return this.x + this.getRight() >= px && this.x + this.getLeft() <= px && this.y + this.getBottom() >= py && this.y + this.getTop() <= py;
   }

   public final boolean paint(int offsetX, int offsetY) {
      if (this.running && this.visible) {
         int originX = offsetX + this.x;
         int originY = offsetY + this.y;
         // The facing is recomputed on every draw, and it picks both the transform and the part
         // mirroring below.
         this.direction = this.computeDirection();
         int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
         // Frame types 2, 3 and 4 turn for facings 3, 2 and 1 to 3 respectively; any other type or
         // facing is drawn untransformed.
         int frameType = this.frames[this.variant][0];
         switch(this.direction) {
         case 1:
            if (frameType == 4) {
               transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
            }
            break;
         case 2:
            if (frameType == 3) {
               transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
            } else if (frameType == 4) {
               transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
            }
            break;
         case 3:
            if (frameType == 2) {
               transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            } else if (frameType == 4) {
               transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
            }
         }

         // A per-frame mask list is used when maskIndex is set and the current frame has one;
         // otherwise the sprite-wide frameMask applies.
         long mask = this.maskIndex >= 0 && this.frameMasks[this.variant] != null ? this.frameMasks[this.variant][this.maskIndex] : this.frameMask;
         // For big masks the first bit is the top one of the part count: 17 bytes gives (12 >> 2)
         // - 1 = 2, so bit 4, and the parts test 4, 2, 1.
         long bit = this.bigMask ? 1L << (this.frames[this.variant].length - 5 >> 2) - 1 : 1L;
         int pos = 5;

         while(pos < this.frames[this.variant].length) {
            // parts hidden by the mask are skipped
            if (mask != -1L && (mask & bit) == 0L) {
               // A hidden part still advances the position and the bit, so later parts stay
               // matched to their bits.
               pos += 4;
               if (this.bigMask) {
                  bit >>= 1;
                  continue;
               }

               bit <<= 1;
               continue;
            }

            if (this.bigMask) {
               bit >>= 1;
            } else {
               bit <<= 1;
            }

            int partX = this.frames[this.variant][pos++];
            int partY = this.frames[this.variant][pos++];
            // The index is rebuilt big-endian and cast to short, so indexes above 32767 turn
            // negative.
            int vertexIndex = (short)((this.frames[this.variant][pos++] & 255) << 8 | this.frames[this.variant][pos++] & 255);
            int offset = vertexIndex * 5;
            int srcX = vertexData[offset++] & 255;
            int srcY = vertexData[offset++] & 255;
            int width = vertexData[offset++];
            int height = vertexData[offset++];
            int imageId = vertexData[offset] & 255;
            int imageCount = imageFlags[imageId] & 127;
            // Falls back to variant 0 when imageOffset is not below the set's variant count.
            int imageVariant = this.imageOffset < imageCount ? this.imageOffset : 0;
            Image image = images[imageId + imageVariant];

            switch(frameType) {
            case 2:
            case 3:
            case 4:
            case 8:
               switch(this.direction) {
               case 2:
                  // Mirroring the offset around the origin keeps the flipped region in place:
                  // partX 4 with width 10 becomes -14.
                  partY = -partY - height;
                  break;
               case 3:
                  partX = -partX - width;
               }
            }

            // Part offsets address the region's top-left corner.
            GameCanvas.graphics.drawRegion(image, srcX, srcY, width, height, transform, partX + originX, partY + originY, Graphics.TOP | Graphics.LEFT);
         }

         // Both paths return false.
         this.dirty = false;
         return false;
      } else {
         return false;
      }
   }

   public final int computeDirection() {
      // A forced facing is also written into direction; the other paths only return their result.
      if (this.forcedDirection >= 0) {
         return this.direction = this.forcedDirection;
      } else {
         int result = this.direction;
         // Type 2 frames turn only left or right, and default to 3 when still and not already
         // facing sideways. Type 3 frames turn only up or down, with 0 as the default. Type 4
         // follows the larger speed component, ties go to vertical, and with no motion the facing
         // stays. Other frame types keep the current facing.
         switch(this.frames[this.variant][0]) {
         case 2:
            if (this.dx != 0) {
               if (this.dx >= 0) {
                  result = 1;
               } else {
                  result = 3;
               }
            } else if (result != 1 && result != 3) {
               result = 3;
            }
            break;
         case 3:
            if (this.dy != 0) {
               if (this.dy >= 0) {
                  result = 2;
               } else {
                  result = 0;
               }
            } else if (result != 2 && result != 0) {
               result = 0;
            }
            break;
         case 4:
            if (Math.abs(this.dy) < Math.abs(this.dx)) {
               if (this.dx != 0) {
                  if (this.dx >= 0) {
                     result = 1;
                  } else {
                     result = 3;
                  }
               }
            } else if (this.dy != 0) {
               if (this.dy >= 0) {
                  result = 2;
               } else {
                  result = 0;
               }
            }
         }

         return result;
      }
   }

   public final void update() {
      if (!this.running) {
         return;
      }

      // Animation runs first, so velocity set by a step moves the sprite on the same update.
      this.animate();
      this.x += this.dx;
      this.y += this.dy;
      ++this.age;
      // With lifetime 3 the sprite is hidden and stopped on the 4th update after start; a lifetime
      // of 0 or below never expires.
      if (this.lifetime > 0 && this.age > this.lifetime) {
         this.visible = false;
         this.stop();
      }
   }

   public void setAnimation(int animIndex) {
      this.currentAnim = this.animations[animIndex];
      // Setting frameTimer to 0 makes the next animate pass decrement it to -1 and read the first
      // step at once.
      this.animPos = 6;
      this.loopCount = 0;
      this.frameTimer = 0;
      this.currentAnimIndex = animIndex;
   }

   public final void animate() {
      short[] anim = this.currentAnim;
      int animIndex = this.currentAnimIndex;
      if (anim != null && this.animPos > 0) {
         while(true) {
            --this.frameTimer;
            // A step with duration d stays active for d passes, counting the pass that read it;
            // steps with duration 0 chain within one pass.
            if (this.frameTimer != -1) {
               return;
            }

            if (this.animPos == anim.length) {
               ++this.loopCount;
               // An anim[0] of 0 or less loops forever; otherwise the animation plays that many
               // times.
               if (this.loopCount < anim[0] || anim[0] <= 0) {
                  this.animPos = 6;
                  if (anim[1] != 2 && anim[1] != 3) {
                     this.frameTimer = 0;
                  }
                  continue;
               }

               // animIndex was saved before this reset, so the notification below still receives
               // the finished index.
               this.animPos = 0;
               this.currentAnim = null;
               this.currentAnimIndex = -1;
               // End flag bits: 2 hides the sprite, 4 stops it and 8 reports the end to the level.
               if ((anim[2] & 2) > 0) {
                  this.visible = false;
               }

               if ((anim[2] & 4) > 0) {
                  this.stop();
               }

               if ((anim[2] & 8) > 0) {
                  Level.instance.animationFinished(this, animIndex);
               }

               return;
            }

            this.frameTimer = anim[this.animPos++];
            int stepX = 0;
            short stepY = 0;
            if (anim[1] != 4) {
               stepX = anim[this.animPos++];
               stepY = anim[this.animPos++];
            }

            // Only flagged and type 4 steps set the frame, but every step holds its slot.
            if ((anim[1] & 16) > 0 || anim[1] == 4) {
               this.variant = anim[this.animPos];
            }
            ++this.animPos;

            // Type 2 frames facing left reverse the step's x, so one animation serves both sides.
            if (this.frames[this.variant][0] == 2 && this.computeDirection() == 3) {
               stepX = -stepX;
            }

            // The low 4 bits pick the motion rule: 0 sets the velocity, 1 adds to it, and any
            // other value leaves it unchanged.
            switch(anim[1] & 15) {
            case 0:
               this.dx = stepX;
               this.dy = stepY;
               break;
            case 1:
               this.dx += stepX;
               this.dy += stepY;
            }
         }
      }
   }

   public final void clearAnimation() {
      if (this.currentAnim != null) {
         // -1 keeps animate idle until setAnimation starts a new animation.
         this.animPos = -1;
         this.currentAnim = null;
         this.currentAnimIndex = -1;
      }
   }

   public final int getLeft() {
      if (this.variant >= this.frames.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         // When facing 3, the right bound is negated and becomes the left one: bounds -3 and 7
         // give a left bound of -7.
         return (this.forcedDirection != -1 ? this.forcedDirection : this.direction) == 3 ? -this.frames[this.variant][3] : this.frames[this.variant][1];
      }
   }

   public final int getTop() {
      if (this.variant >= this.frames.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         return this.frames[this.variant][2];
      }
   }

   public final int getRight() {
      if (this.variant >= this.frames.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         return (this.forcedDirection != -1 ? this.forcedDirection : this.direction) == 3 ? -this.frames[this.variant][1] : this.frames[this.variant][3];
      }
   }

   public final int getBottom() {
      if (this.variant >= this.frames.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         // The stored bottom appears to be exclusive, so 1 is taken off and the bounds tests stay
         // inclusive.
         return this.frames[this.variant][4] - 1;
      }
   }

   public static final void initSprites(int count) {
      sprites = new Sprite[count];
      spriteRefs = new int[count];
   }

   public final void copyFrom(Sprite source) {
      this.spriteIndex = source.spriteIndex;
      // The template table from initSprites must exist and contain this index.
      if (this.spriteIndex < 0 || this.spriteIndex >= sprites.length) {
         throw new IllegalArgumentException("ERROR: sprite index " + this.spriteIndex + " nenalezen");
      } else {
         // Frames, masks and animations are shared by reference, not copied, while the animation
         // and facing state start fresh.
         this.frameMasks = source.frameMasks;
         this.maskIndex = source.maskIndex;
         this.imageOffset = source.imageOffset;
         this.frames = source.frames;
         this.bigMask = source.bigMask;
         this.visible = source.visible;
         this.x = source.x;
         this.y = source.y;
         this.dx = source.dx;
         this.dy = source.dy;
         this.anchorX = source.anchorX;
         this.anchorY = source.anchorY;
         this.hitOffsetX = source.hitOffsetX;
         this.hitOffsetY = source.hitOffsetY;
         this.hitSize = source.hitSize;
         this.stepSize = source.stepSize;
         this.scale = source.scale;
         this.lifetime = source.lifetime;
         // Each copy increments the template's counter and keeps the new value, so copies are
         // numbered 1, 2, 3 in creation order.
         sprites[this.spriteIndex].instanceCount = sprites[this.spriteIndex].instanceCount + 1;
         this.instanceCount = sprites[this.spriteIndex].instanceCount;
         this.animations = source.animations;
      }
   }

   public static final void acquire(int index) {
      // The count only moves between 0 and 1, so a template adds its image references once however
      // often it is acquired, and one release removes them.
      if (spriteRefs[index] == 0) {
         ++spriteRefs[index];
         sprites[index].updateImageRefs(1);
      }

   }

   public static final void release(int index) {
      if (spriteRefs[index] > 0) {
         --spriteRefs[index];
         sprites[index].updateImageRefs(-1);
      }

   }

   private void updateImageRefs(int delta) {
      // Every part of every frame is counted, so an image used by several parts gets several
      // references.
      for(int frameIndex = 0; frameIndex < this.frames.length; ++frameIndex) {
         this.updateFrameRefs(frameIndex, delta);
      }

   }

   private void updateFrameRefs(int frameIndex, int delta) {
      byte[] frame = this.frames[frameIndex];
      int pos = 5;

      while(pos < frame.length) {
         // skip the part's x/y offset, then read its vertex index
         pos += 2;
         int vertexIndex = (short)((frame[pos++] & 255) << 8 | frame[pos++] & 255);
         // Byte 4 of a record is its image id.
         int imageId = vertexData[5 * vertexIndex + 4] & 255;
         imageRefs[imageId] += delta;
      }

   }

   public static final void cleanup() {
      int count = imageRefs.length;

      for(int i = 0; i < count; ++i) {
         // The first pass drops sets that are loaded, no longer referenced and still present,
         // clearing the variant slots that follow the base slot.
         if (imageLoaded[i] && imageRefs[i] == 0 && images[i] != null) {
            images[i] = null;
            int imageCount = imageFlags[i] & 127;
            imageFlags[i] = 0;

            for(int j = 0; j < imageCount; ++j) {
               images[i + j] = null;
            }
         }
      }

      Class resourceClass = GMIDlet.instance.getClass();

      // The second pass reloads sets that are referenced but were dropped; a failed read is
      // ignored and leaves the slot empty.
      for(int i = 0; i < count; ++i) {
         if (imageLoaded[i] && imageRefs[i] > 0 && images[i] == null) {
            try {
               String name = "/s" + i;
               // The name starts with "/", so the path becomes "/b" + name; id 12 reads "/b/s12".
               DataInputStream stream = new DataInputStream(resourceClass.getResourceAsStream((new StringBuffer(name.startsWith("/") ? "/b" : "/b/")).append(name).toString()));
               GMIDlet.readImageSet(stream, images, imageFlags, i, -1, true);
               stream.close();
            } catch (IOException e) {
            }
         }
      }

   }
}
