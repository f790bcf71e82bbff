/*
 * Draws one frame of an image whose frames sit side by side. It narrows the Graphics clip to the
 * frame's rectangle and shifts the whole strip left so the chosen frame lands at x, y. A non-zero
 * tiling mode draws the frame mirrored, and paint restores the caller's clip afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
    public int frameWidth;
    public int frameHeight;
    public int x;
    public int y;
    public int frame = 0;
    public int frameCount;
    private boolean visible = true;
    private int effect = 0;
    public Image image;
    private boolean paused = false;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean dirty = false;
    public int animationTick;

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public int getFrame()
    {
        return frame;
    }

    public int getFrameWidth()
    {
        return frameWidth;
    }

    public int getFrameHeight()
    {
        return frameHeight;
    }

    /**
     * The image width is split evenly by frames, so a 120-pixel image with 4 frames gives 30-pixel
     * frames. If loading fails, the exception is printed, image stays null and the sizes stay 0.
     */
    public AnimatedSprite(String filename, int frames)
    {
        try
        {
            image = Image.createImage(filename);
            frameCount = frames;
            frameWidth = image.getWidth() / frames;
            frameHeight = image.getHeight();
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

    public void setPosition(int px, int py)
    {
        x = px;
        y = py;
    }

    public void setFrame(int fr)
    {
        frame = fr;
    }

    /**
     * Any non-zero mode selects the mirrored path in paint.
     */
    public void setTiling(int mode)
    {
        effect = mode;
    }

    public void paint(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        if (effect != 0)
        {
            // mirrored: draw the frame one column at a time
            for (int n = 0; n < frameWidth; n++)
            {
                // Column n of the frame lands at screen x + frameWidth - n, so with frameWidth 10,
                // column 0 goes to x + 10 and column 9 to x + 1.
                g.setClip(x + (frameWidth - n), y, 1, frameHeight);
                g.drawImage(image, (x - frame * frameWidth) + (frameWidth - (n * 2)), y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void paintSimple(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        // No clip is set here, so the whole strip is drawn and only the caller's clip limits which
        // frames show.
        g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
    }

}
