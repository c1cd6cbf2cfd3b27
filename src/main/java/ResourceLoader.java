/*
 * Loads a scene's assets a step at a time and keeps the results in a 64-slot cache keyed by
 * resource name and id. startScript records a list of steps. advanceScript is then called
 * repeatedly: each call opens the step's resource if needed and runs one step, or one entry of a
 * type-8 sub-list. Once the steps are used up it waits for key 5 or 11, calls finishPack and
 * returns false. Callers fetch results with findCached before resetCache clears them. startPack
 * separately reads a text entry from the main pack and lays it out for drawLoading.
 */
import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * Parallel arrays: slot i holds an object together with its resource name and id. executeStep
     * fills them in order, and findCached stops at the first null name.
     */
    private static Object[] cachedObjects = new Object[64];
    private static String[] cachedNames = new String[64];
    private static int[] cachedTypes = new int[64];
    private static int cacheCount;
    private static byte stepIndex;
    private static byte subStep;
    private static byte stepCount;
    private static byte totalSubSteps;
    private static byte pendingSubStep;
    private static byte[] stepTypes;
    private static String[] stepNames;
    private static int[] stepParams;
    private static String currentName;
    private static int returnState;
    static byte[] subData;

    private static String packTip;
    private static short[] packLayout;
    private static int packCount;
    static boolean needsReset;

    /**
     * Counts the laid-out lines of the tip. Each line takes a pair in packLayout whose second
     * value is an end offset, and counting stops at a zero end or at an end past the string's
     * length.
     */
    static void startPack(int packIndex) {
        packTip = readPackString(packIndex);
        packCount = 0;
        if (packTip != null) {
            TextRenderer.getFontA().load(packTip);
            packLayout = TextRenderer.getFontA().readLayout(packTip, 232);

            for(int i = 0; i < packLayout.length / 2 - 1 && packLayout[i * 2 + 1] != 0; ++i) {
                if (packLayout[i * 2 + 1] > packTip.length()) {
                    return;
                }

                ++packCount;
            }
        } else {
            packLayout = null;
        }

    }

    /**
     * totalSubSteps counts params - 1 for each type-8 step and 1 for every other step. An empty
     * script sets nextState at once.
     */
    static void startScript(byte[] types, String[] names, int[] params, int nextState) {
        returnState = nextState;
        stepCount = (byte)types.length;
        totalSubSteps = 0;
        // Starting at -1 makes the first advanceScript call only move to step 0, without running
        // anything.
        stepIndex = -1;
        subStep = -1;
        pendingSubStep = -1;
        cacheCount = 0;

        int i;
        for(i = 0; i < stepCount; ++i) {
            if (types[i] == 8) {
                totalSubSteps = (byte)(totalSubSteps + (params[i] - 1));
            } else {
                ++totalSubSteps;
            }
        }

        if (stepCount != 0) {
            stepTypes = types;
            stepNames = names;
            stepParams = params;
            Minigame.setNextState(0);
        } else {
            Minigame.setNextState(returnState);
        }

        currentName = null;
    }

    private static void finishPack() {
        if (currentName != null) {
            Game.closeResource();
        }

        currentName = null;
        Minigame.setNextState(returnState);
    }

    /**
     * Reads a count, then count cumulative end offsets, then the characters. With ends {3, 5} the
     * first string is 3 bytes long and the second is 2. Each byte is masked to 0 to 255 before it
     * becomes a char.
     */
    public static String[] readStringArray(int offset) {
        Game.seek(offset);
        int count = Game.readInt();
        int[] ends = new int[count];
        String[] result = new String[count];

        int start;
        for(start = 0; start < count; ++start) {
            ends[start] = Game.readInt();
        }

        start = 0;
        int slot = 0;

        for(int i = 0; i < count; ++i) {
            String s = "";

            for(int pos = start; pos < ends[i]; ++pos) {
                s = s + (char) (Game.readByte() & 255);
            }

            result[slot++] = s;
            start = ends[i];
        }

        return result;
    }

    private static String readPackString(int index) {
        Game.openResource(Game.mainPack);
        Game.seek(3);
        int count = Game.readInt();
        int[] offsets = new int[count];
        String result = "";

        int start;
        for(start = 0; start < count; ++start) {
            offsets[start] = Game.readInt();
        }

        start = 0;
        // Entry index spans offsets[index - 1] to offsets[index], and entry 0 spans 0 to
        // offsets[0]. For example, offsets {10, 25} give entry 1 a length of 15.
        if (index > 0) {
            start = offsets[index - 1];
        }

        Game.mark(start);
        int length;
        if (index > 0) {
            length = offsets[index] - offsets[index - 1];
        } else {
            length = offsets[index];
        }

        for(int i = 0; i < length; ++i) {
            result = result + (char) (Game.readByte() & 255);
        }

        Game.closeResource();
        return result;
    }

    private static void runNextSubStep() throws Exception {
        int index;
        // index is 0 on the first call for this step, which reads the sub-list into subData. Later
        // calls take the following entries, and each entry runs with id index + 1.
        if ((index = subStep - pendingSubStep) == 0) {
            subData = (byte[]) Game.readObject(0);
        }

        executeStep(index + 1, subData[index]);
        // After the last entry pendingSubStep goes back to -1, which lets advanceScript move to
        // the next step.
        if (index == subData.length - 1) {
            pendingSubStep = -1;
        }

    }

    private static void executeStep(int id, int type) throws Exception {
        Object loaded = null;
        byte[] bytes;
        switch(type) {
        case 0:
            if (id != 7 || !currentName.equals("/8")) {
                loaded = loadModel(currentName, id, true);
            }
            break;
        case 1:
            loaded = readStringArray(id);
            break;
        case 2:
            Sprite.loadFrames(Game.readBytes(id), Game.spriteSheet, 0);
            loaded = null;
            break;
        case 3:
            bytes = Game.readBytes(id);
            loaded = Image.createImage(bytes, 0, bytes.length);
            break;
        case 4:
            System.out.println("s_currentPack = " + currentName + "   " + id);
            loaded = loadModel(currentName, id, true);
            break;
        case 5:
            loaded = Game.readBytes(id);
            break;
        case 6:
            loaded = Game.readObject(id);
            break;
        case 7:
            loaded = Game.readBytes(id);
            break;
        case 8:
            runNextSubStep();
            loaded = null;
        }

        // Only non-null results are cached, so types 2 and 8 leave no entry.
        if (loaded != null) {
            cachedObjects[cacheCount] = loaded;
            cachedNames[cacheCount] = currentName;
            cachedTypes[cacheCount] = id;
            ++cacheCount;
        }

    }

    static SpriteSheet loadModel(String pack, int id, boolean prepare) {
        Game.openResource(pack);
        SpriteSheet sheet = loadSpriteData(id, prepare);
        Game.closeResource();
        return sheet;
    }

    static SpriteSheet loadSpriteData(int id, boolean prepare) {
        SpriteSheet sheet;
        (sheet = new SpriteSheet()).load(Game.readBytes(id), 0);
        if (prepare) {
            for(int i = 0; i < sheet.frameCount; ++i) {
                sheet.setFrame(i, 0, -1, -1);
            }

            sheet.build();
        }

        return sheet;
    }

    static Object readPackBytes(String pack, int id) {
        Game.openResource(pack);
        byte[] bytes = Game.readBytes(id);
        Game.closeResource();
        return bytes;
    }

    static void loadMain() {
        Game.loadPack(Game.mainPack, 1);
    }

    static boolean advanceScript() {
        try {
            if (needsReset) {
                Minigame.init();
                needsReset = false;
            }

            if (stepIndex >= 0 && stepIndex < stepCount) {
                // This compares references, which matches because currentName is assigned from
                // stepNames. The name stays the same during a sub-list, so pendingSubStep is not
                // reset partway through.
                if (stepNames[stepIndex] != currentName) {
                    if (currentName != null) {
                        Game.closeResource();
                    }

                    Game.openResource(stepNames[stepIndex]);
                    currentName = stepNames[stepIndex];
                    if (stepTypes[stepIndex] == 8) {
                        pendingSubStep = subStep;
                    }
                }

                executeStep(stepParams[stepIndex], stepTypes[stepIndex]);
            }

            if (stepIndex <= stepCount) {
                // While a sub-list is pending, stepIndex stays put and only subStep advances.
                if (pendingSubStep == -1) {
                    ++stepIndex;
                }

                if (subStep <= totalSubSteps) {
                    ++subStep;
                } else {
                    ++stepIndex;
                    pendingSubStep = -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After the last step, the call keeps returning true until key 5 or 11 is down.
        if (stepIndex < stepCount + 1 || pendingSubStep != -1) {
            return true;
        } else if (!Game.isKeyDown(5) && !Game.isKeyDown(11)) {
            return true;
        } else {
            finishPack();
            Game.resetInput();
            return false;
        }
    }

    static void resetCache() {
        cacheCount = 0;

        for(int i = 0; i < 64; ++i) {
            cachedObjects[i] = null;
            cachedNames[i] = null;
            cachedTypes[i] = 0;
        }

        stepTypes = null;
        stepNames = null;
        stepParams = null;
        subData = null;
    }

    static Object findCached(String name, int id) {
        for(int i = 0; i < cachedNames.length && cachedNames[i] != null; ++i) {
            // The first slot whose name and id both match wins.
            if (cachedNames[i].compareTo(name) == 0 && cachedTypes[i] == id) {
                return cachedObjects[i];
            }
        }

        return null;
    }

    static void drawLoading() {
        // subStep against totalSubSteps gives the progress, and packCount, packTip and packLayout
        // supply the laid-out tip.
        HudRenderer.drawLoading(subStep, totalSubSteps, packCount, packTip, packLayout);
    }
}
