/*
 * Small shared helpers for drawing, random numbers, geometry tests and string templating, all
 * static. push and pop save and restore the clip of Game's graphics on a fixed int stack, so
 * drawing code can narrow the clip and then put it back. fillTiledRect and drawTiledPanel build a
 * translucent 64x64 tile on first use and then reuse it through tileImage. Every random helper
 * draws from the single shared Random, so seedRandom makes their later results repeat.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GraphicsUtil implements ScreenLayout
{
    private static int stackPtr;
    /**
     * Each push stores four ints, so 32 slots allow eight nested saves before an overflow.
     */
    private static int stack[] = new int[32];
    private static Random random = new Random();
    static final int shadowColors[];
    static Image tileImage;

    static 
    {
        int colorsA[] = 
        {
        	0xFF0C00, 0xFF6200, 0xFFAD00, 0xFFFFFF, 0xFFAD00, 0xFF6200, 0xFF0C00
        };
        int colorsB[] = 
        {
        	0xFF0C00, 0xFF6200, 0xFFFFFF, 0xFF6200, 0xFF0C00
        };
        int colorsC[] = 
        {
        	0xFF0C00, 0xFFFFFF, 0xFF0C00
        };
        int colorsD[] = 
        {
        	0x0CFF00, 0xFFFFFF, 0x0CFF00
        };
        // Only indices 0 to 3 are read, by drawTiledPanel's border loop.
        shadowColors = (new int[]
        {
            0x68007E, 0xBC21E9, 0xEACDFF, 0xBC21E9, 0x68007E
        });
    }
    
    /**
     * Must be paired with pop, which reads the four values back in reverse order.
     */
    static void push()
    {
        stack[stackPtr++] = Game.getClipX();
        stack[stackPtr++] = Game.getClipY();
        stack[stackPtr++] = Game.getClipWidth();
        stack[stackPtr++] = Game.getClipHeight();
    }

    static void pop()
    {
        int h = stack[--stackPtr];
        int w = stack[--stackPtr];
        int y = stack[--stackPtr];
        int x = stack[--stackPtr];
        Game.setClip(x, y, w, h);
    }

    // Maps the full range of nextInt() onto lo..hi
    static int randomRange(int lo, int hi)
    {
        // The long arithmetic avoids int overflow. With lo=0, hi=10 and nextInt()=0,
        // 2147483648*10/4294967295 gives 5, and hi itself comes back only when nextInt() is
        // Integer.MAX_VALUE.
        return (int)(lo + (random.nextInt() + 0x80000000L) * (hi - lo) / 4294967295L);
    }

    static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
    }

    static void seedRandom(long seed)
    {
        random.setSeed(seed);
    }

    static int randomInt(int max)
    {
        // The mask clears the sign bit, so the result is 0..max-1. A max of 0 throws
        // ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % max;
    }

    /**
     * The parameters are ordered x1, x2, y1, y2, not as two points.
     */
    public static int distance(int x1, int x2, int y1, int y2)
    {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return Game.squareRoot(dx * dx + dy * dy);
    }

    static boolean isInside(int px, int py, int r[])
    {
        // r is laid out as {top, bottom, left, right}, and all edges are inclusive.
        if(px >= r[2] && px <= r[3] && py >= r[0] && py <= r[1])
            return true;
        else
            return false;
    }

    /**
     * Rectangles are {x, y, width, height}. Edges that only touch count as overlapping:
     * a=(0,0,10,10) and b=(10,0,5,5) give r1=10, which is not below l2=10, so the result is true.
     */
    static boolean rectsOverlap(int a[], int b[])
    {
        if (a == null || b == null)
            return false;
        int l1 = a[0];
        int t1 = a[1];
        int r1 = a[0] + a[2];
        int bo1 = a[1] + a[3];
        int l2 = b[0];
        int t2 = b[1];
        int r2 = b[0] + b[2];
        int bo2 = b[1] + b[3];
        if(r1 < l2)
            return false;
        if(l1 > r2)
            return false;
        if(bo1 < t2)
            return false;
        if(t1 > bo2)
            return false;
        else
            return true;
    }

    static int[] randomUniqueArray(int lo, int hi, int count)
    {
        int result[] = new int[count];
        int i = 0;
        boolean loop = false;
        for(int k = 0; k < result.length; k++)
        {
            loop = false;
            // Redraws result[k] until it differs from every earlier entry, so count must not
            // exceed the number of values randomRange can produce for lo..hi.
            while(!loop) 
            {
                result[k] = GraphicsUtil.randomRange(lo, hi);
                loop = true;
                for(int j = 0; j < k; j++)
                {
                    if(result[j] != result[k])
                        continue;
                    loop = false;
                    break;
                }

                if(++i > 9999)
                {
                }
            }
        }
        return result;
    }

    static String replaceFirst(String origText, String match, String newText)
    {
        int pos;
        // Only the first match is replaced, and origText comes back unchanged when there is none.
        if((pos = origText.indexOf(match)) != -1)
        {
            int end = pos + match.length();
            origText = origText.substring(0, pos) + newText + origText.substring(end);
        }
        return origText;
    }

    static String substituteCaret(String source, int tokenA, int tokenB)
    {
        if(source == null)
            return null;
        int lastEnd = 0;
        StringBuffer result = new StringBuffer();
        boolean useEven = false;
        int nextPos;
        do
        {
            if((nextPos = source.indexOf('^', lastEnd)) == -1)
                break;


            // The flag flips before use, so the first caret gets tokenA and later carets
            // alternate: "a^b^c" with 1 and 2 becomes "a\1b\2c".
            useEven = !useEven;
            result.append(source.substring(lastEnd, nextPos));
            result.append("\\");
            int replacement = useEven ? tokenA : tokenB;
            result.append(String.valueOf(replacement));
            lastEnd = nextPos + 1;
        } while(true);
        result.append(source.substring(lastEnd));
        return result.toString();
    }

    public static boolean containsValue(int haystack[], int end, int needle)
    {
        int left = 0;
        // Scans the first end elements from both ends toward the middle. For end=5 it checks pairs
        // (0,4), (1,3) and (2,2), and an end of 0 returns false.
        for(int right = end - 1; left <= right; right--)
        {
            if(haystack[left] == needle || haystack[right] == needle)
                return true;
            left++;
        }

        return false;
    }

    private static Image createSolidImage(int w, int h, int bgr, int alpha)
    {
        int pixels[] = new int[w * h];
        Object buffer = null;
        // Moves alpha into the top byte so each pixel is ARGB, and the true flag keeps that alpha.
        alpha <<= 24;
        for(int i = 0; i < pixels.length; i++)
            pixels[i] = alpha | bgr;

        return Image.createRGBImage(pixels, w, h, true);
    }

    static void fillTiledRect(int x, int y, int w, int h)
    {
        int xOff;
        int yOff;
        xOff = yOff = 0;
        if(tileImage == null)
            tileImage = createSolidImage(64, 64, 0x0C2F44, 200);
        push();
        Game.graphics.setClip(x, y, w, h);
        // Tiles cover w and h rounded up to multiples of 64, and the clip trims the overhang.
        // Anchor 20 is TOP|LEFT.
        while(yOff < h) 
        {
            for(; xOff < w; xOff += 64)
                Game.graphics.drawImage(tileImage, x + xOff, y + yOff, 20);

            xOff = 0;
            yOff += 64;
        }
        pop();
    }

    static void drawTiledPanel(int x, int y, int w, int h)
    {
        int xOff;
        int yOff;
        xOff = yOff = 0;
        if(tileImage == null)
            tileImage = createSolidImage(64, 64, 0x0C2F44, 200);
        push();
        // The tiles are clipped 2 px inside the rectangle, leaving room for the border drawn after
        // pop.
        Game.graphics.setClip(x + 2, y + 2, w - 4, h - 4);
        while(yOff < h) 
        {
            for(; xOff < w; xOff += 64)
                Game.graphics.drawImage(tileImage, x + xOff, y + yOff, 20);

            xOff = 0;
            yOff += 64;
        }
        pop();
        // Draws four nested rounded outlines, each 1 px further in, with shadowColors 0 to 3. The
        // height expression reduces to h-2i-1.
        for(int i = 0; i < 4; i++)
        {
            Game.graphics.setColor(shadowColors[i]);
            Game.graphics.drawRoundRect(x + i, y + i, (w - (i * 2)) - 1, ((h - (i * 2)) - 1 + 1) - 1, 6, 6);
        }
    }

    static String formatString(String source, String str)
    {
        // Any %d in source becomes 0.
        return formatString(source, str, 0);
    }

    static String formatString(String source, String str, int i)
    {
        String result = source.substring(0);
        StringBuffer buffer = null;
        // Each %s becomes str and each %d becomes i, and the scan restarts after every
        // replacement. "Level %d: %s" with "Cave" and 3 gives "Level 3: Cave".
        for(int Y = 0; Y < result.length() - 1; Y++)
            if(result.charAt(Y) == '%' && result.charAt(Y + 1) == 's')
            {
                String before = result.substring(0, Y);
                String combined = before + str;
                result = combined + result.substring(Y + 2);
                Y = 0;
            } else
            if(result.charAt(Y) == '%' && result.charAt(Y + 1) == 'd')
            {
                String before = result.substring(0, Y);
                String combined = before + i;
                result = combined + result.substring(Y + 2);
                Y = 0;
            }

        return result;
    }
}
