/*
 * A menu entry that holds a type code and either direct content (a string, string array, image,
 * nested item, sprite or packed image descriptor) or string ids into GameCanvas.strings.
 * Constructors store the data through init and then set per-type defaults. paint draws an optional
 * title, then the content, then any id-based text, all shifted by the title height. getHeight
 * follows the same cases so layout code can stack items, and it adds y as top padding.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
   public int x;
   /**
    * Acts as the item's own top offset: paint draws at y, and getHeight adds y to the total.
    */
   public int y = 3;
   public int type;
   public Object content;
   /**
    * String ids into GameCanvas.strings; stays null when an item is built with a negative id and
    * no array.
    */
   public int[] itemIds = null;
   public int contentIndex;
   public int labelId;
   public int iconIndex = -1;
   public boolean selected;
   public int font;
   public int action;
   // Set on items that keep the right soft key from firing while selected.
   public boolean blocksRightKey;
   public int style;
   public int lines;
   /**
    * -789 marks "no override"; any other value replaces the anchor passed to paint.
    */
   public int fixedAnchor = -789;
   /**
    * Picks the element drawn from Image[] content; getHeight always measures element 0 instead.
    */
   public int imageIndex = 0;

   public MenuItem(int type, int[] itemIds, Object content) {
      // Passes -1 so init builds no single-id array; the given array, possibly null, is then
      // stored as is.
      this.init(type, -1, content);
      this.itemIds = itemIds;
      this.applyTypeDefaults(type);
   }

   public MenuItem(int type, int itemId, Object content) {
      this.init(type, itemId, content);
      this.applyTypeDefaults(type);
   }

   public MenuItem(int type, int itemId) {
      this.init(type, itemId, null);
      this.applyTypeDefaults(type);
   }

   public MenuItem(int type, String left, String right, int unused) {
      String[] texts;
      (texts = new String[2])[0] = left;
      texts[1] = right;
      this.init(type, -1, texts);
      this.applyTypeDefaults(type);
   }

   private void init(int type, int itemId, Object content) {
      this.type = type;
      // A negative id leaves itemIds untouched, so an item can hold content only.
      if (itemId >= 0) {
         this.itemIds = new int[1];
         this.itemIds[0] = itemId;
      }

      this.content = content;
      // -1 means no title, which paint and getHeight both check.
      this.labelId = -1;
   }

   /**
    * Type 0 gets font 2. Type 5 requires Sprite content, starts and shows it, then falls through
    * so it also gets font 0. Every other type uses font 0.
    */
   private void applyTypeDefaults(int type) {
      switch(type) {
      case 0:
         this.font = 2;
         return;
      case 5:
         ((Sprite)this.content).start();
         ((Sprite)this.content).visible = true;
      default:
         this.font = 0;
      }
   }

   public final void paint(Graphics g, int anchor) {
      if (this.fixedAnchor != -789) {
         anchor = this.fixedAnchor;
      }

      int titleOffset = 0;
      // labelId selects a title string drawn in font 1. Everything below is shifted down by
      // the title height, and the translate at the end must undo it.
      if (this.labelId != -1) {
         // The title takes the height of font 1 plus 3 pixels of gap; getHeight adds the same
         // amount.
         titleOffset = Loader.getFontHeight(1) + 3;
         if (GameCanvas.strings != null && GameCanvas.strings[this.labelId] != null) {
            Loader.drawString(1, GameCanvas.strings[this.labelId], this.x, this.y, anchor);
         }

         g.translate(0, titleOffset);
      }

      // Content and itemIds are drawn independently, so an item holding both paints both at the
      // same position.
      if (this.content != null) {
         switch(this.type) {
         case 0:
            int itemX = this.x;
            if (this.content instanceof String) {
               Loader.drawString(this.font, (String)this.content, itemX, this.y, anchor);
               break;
            } else if (this.content instanceof String[]) {
               Loader.drawString(this.font, ((String[])this.content)[this.contentIndex], itemX, this.y, anchor);
               break;
            } else if (this.content instanceof MenuItem) {
               ((MenuItem)this.content).paint(g, anchor);
               break;
            } else if (this.content instanceof Image) {
               // Single images are drawn at x 0 and ignore this.x; Image[] content below does the
               // same.
               GMIDlet.drawImage((Image)this.content, 0, this.y, anchor);
               break;
            } else {
               if (this.content instanceof Image[]) {
                  GMIDlet.drawImage(((Image[])this.content)[this.imageIndex], 0, this.y, anchor);
               } else if (this.content instanceof MenuItem[]) {
                  ((MenuItem[])this.content)[this.contentIndex].paint(g, anchor);
               }
               break;
            }
         case 1:
            int lineY = this.y;
            // Lines are spaced by font height plus 3; with a 12-pixel font they land at y, y+15,
            // y+30.
            int lineHeight = Loader.getFontHeight(this.font) + 3;

            for(int line = 0; line < ((String[])this.content).length; ++line) {
               Loader.drawString(this.font, ((String[])this.content)[line], this.x, lineY, anchor);
               lineY += lineHeight;
            }
            break;
         case 2:
            Loader.drawString(this.font, (String)this.content, this.x, this.y, anchor);
            break;
         case 4:
            if (this.content instanceof byte[]) {
               byte[] imageData;
               // A 2-byte descriptor draws a whole indexed image at x, y. Longer descriptors draw
               // one frame using bytes 0 to 4, at x equal to minus itemIds[0] (0 when there are no
               // ids), so this.x is not used.
               if ((imageData = (byte[])this.content).length == 2) {
                  GMIDlet.drawImageIndex(imageData[0], this.x, this.y, imageData[1]);
               } else {
                  int shift = 0;
                  if (this.itemIds != null) {
                     shift = this.itemIds[0];
                  }

                  GMIDlet.drawImageFrame(imageData[0], -shift, this.y, imageData[1], imageData[2], imageData[3], imageData[4]);
               }
            } else if (this.content instanceof Image) {
               GMIDlet.drawImage((Image)this.content, this.x, this.y, anchor);
            }
            break;
         case 5:
            ((Sprite)this.content).paint(0, this.y);
            break;
         case 6:
            String[] texts = (String[])this.content;
            Loader.drawString(this.font, texts[0], this.x, this.y, Graphics.TOP | Graphics.LEFT);
            // The right text is drawn right-aligned, so contentIndex sets where it ends relative
            // to the left one.
            Loader.drawString(this.font, texts[1], this.x + this.contentIndex, this.y, Graphics.TOP | Graphics.RIGHT);
            break;
         default:
            break;
         }
      }

      if (this.itemIds != null) {
         switch(this.type) {
         case 0:
            // Several ids make the item a choice, and contentIndex picks the shown string. With
            // one id, or an index past the end, the first id is drawn.
            if (this.itemIds.length > 1 && this.contentIndex < this.itemIds.length) {
               if (GameCanvas.strings != null) {
                  Loader.drawString(this.font, GameCanvas.strings[this.itemIds[this.contentIndex]], this.x, this.y, anchor);
               }
            } else {
               Loader.drawString(this.font, GameCanvas.strings[this.itemIds[0]], this.x, this.y, anchor);
            }
            break;
         case 1:
            int lineOffset = 0;
            int lineStep = Loader.getFontHeight(this.font) + 3;

            for(int line = 0; line < this.itemIds.length; ++line) {
               Loader.drawString(this.font, GameCanvas.strings[this.itemIds[line]], this.x, this.y + lineOffset, anchor);
               lineOffset += lineStep;
            }
            break;
         case 2:
            Loader.drawString(this.font, GameCanvas.strings[this.itemIds[0]], this.x, this.y, anchor);
         }
      }

      if (this.labelId != -1) {
         // Undoes the earlier title translation so later drawing on the shared Graphics is not
         // shifted.
         g.translate(0, -titleOffset);
      }

   }

   public final boolean isSelectable() {
      // Only types 10, 7, 0 and 1 can take the selection.
      if (this.type != 10 && this.type != 7 && this.type != 0 && this.type != 1) {
         return false;
      } else {
         return true;
      }
   }

   public final int getHeight() {
      int height = 0;
      if (this.labelId != -1) {
         height += Loader.getFontHeight(1) + 3;
      }

      if (this.content != null) {
         switch(this.type) {
         case 0:
         case 2:
         case 6:
            // Types 0, 2 and 6 measure the content object, and fall back to one font height for
            // text.
            if (this.content instanceof Image) {
               height += ((Image)this.content).getHeight();
               break;
            }

            if (this.content instanceof Image[]) {
               // Always measures the first image, even when imageIndex selects another one for
               // painting.
               height += ((Image[])this.content)[0].getHeight();
               break;
            }

            if (this.content instanceof MenuItem) {
               height += ((MenuItem)this.content).getHeight();
               break;
            }

            if (this.content instanceof MenuItem[]) {
               height += ((MenuItem[])this.content)[this.contentIndex].getHeight();
               break;
            }

            height += Loader.getFontHeight(this.font);
            break;
         case 1:
            height += ((String[])this.content).length * (Loader.getFontHeight(this.font) + 3);
            break;
         case 3:
         default:
            break;
         case 4:
            if (this.content instanceof byte[]) {
               if (((byte[])this.content).length == 2) {
                  height += GMIDlet.getImageHeight(((byte[])this.content)[0]);
               } else {
                  // The frame form divides the full image height by the descriptor's third byte; a
                  // 60-pixel image with 3 there gives 20.
                  height += GMIDlet.getImageHeight(((byte[])this.content)[0]) / ((byte[])this.content)[2];
               }
            } else if (this.content instanceof Image) {
               height += ((Image)this.content).getHeight();
            }
            break;
         case 5:
            // The sprite's top and bottom bounds of its current frame are added together.
            height += ((Sprite)this.content).getTop() + ((Sprite)this.content).getBottom();
            break;
         case 7:
            // Type 7 leaves its height to GameCanvas, which receives the item itself.
            height += GameCanvas.instance.getExtraHeight(this);
         }
      } else if (this.itemIds != null) {
         switch(this.type) {
         case 0:
         case 2:
            height += Loader.getFontHeight(this.font);
            break;
         case 1:
            height += this.itemIds.length * (Loader.getFontHeight(this.font) + 3);
         }
      }

      // Adds y, so the default y of 3 gives every item 3 pixels of padding above it.
      return height + this.y;
   }
}
