/**
 * One animated instance of a SpriteSheet: the animation playing, its frame, its position and the
 * loops left. An animation of -1 shows nothing and counts as done.
 */
public final class Sprite {
    SpriteSheet sheet;
    int animation = -1;
    int frame;
    int x;
    int y;
    private int loopsLeft;
    private int elapsed;

    /** Reads frame data into the given sheet, as the type 2 load step does. */
    static void loadFrames(byte[] data, SpriteSheet target, int offset) {
        target.load(data, offset);
    }

    void setSheet(SpriteSheet s) {
        sheet = s;
    }

    void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /** Starts the animation for loops passes; -1 takes the count in the data, 0 plays for ever. */
    void setAnimation(int anim, int loops) {
        animation = anim;
        frame = 0;
        elapsed = 0;
        // With anim -1 the loops value is kept as given, since there is no animation data to read.
        loopsLeft = anim >= 0 && loops < 0 ? sheet.animationLoops[anim] : loops;
    }

    /** Shows frame n of the animation, counted round its length. */
    void setFrame(int n) {
        if (animation >= 0) {
            // Frame 5 of a 4-frame animation shows frame 1.
            frame = n % sheet.animations[animation].length;
        }
    }

    int frameCount() {
        return animation < 0 ? 0 : sheet.animations[animation].length;
    }

    boolean isAnimationDone() {
        // loopsLeft -1 marks a finished last pass; a count of 0 never reaches it, so that
        // animation never ends.
        return animation < 0 || sheet.animations[animation].length == 0 || loopsLeft < 0;
    }

    /** Moves the animation on by ms; at the end of a pass a loop is used up, the last ends it. */
    void update(int ms) {
        if (isAnimationDone()) {
            return;
        }
        elapsed += ms;
        // A delay of 0 counts as 1 ms, so the loop below always ends.
        int delay = Math.max(1, sheet.animationDelays[animation]);
        // A long ms steps several frames. With a delay of 100 and 250 ms, two frames pass and 50
        // ms carries over.
        while (elapsed >= delay && !isAnimationDone()) {
            elapsed -= delay;
            if (frame < frameCount() - 1) {
                frame++;
            } else if (loopsLeft == 1) {
                loopsLeft = -1;
            } else {
                // A count of 0 is never decremented, so the animation repeats for ever.
                if (loopsLeft > 1) {
                    loopsLeft--;
                }
                frame = 0;
            }
        }
    }

    void draw() {
        if (animation >= 0 && frameCount() > 0) {
            sheet.drawFrame(Game.graphics, sheet.animations[animation][frame], x, y, 0);
        }
    }
}
