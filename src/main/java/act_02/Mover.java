package act_02;

/**
 * Generic object whose source table and behaviour depend on type (1, 2, 3, 5 or 7).
 */
public class Mover extends Sprite {
    private static final byte TYPE_NONE  = 0;
    private static final byte TYPE_A     = 1;
    private static final byte TYPE_B     = 2;
    private static final byte TYPE_C     = 3;

    static final byte KIND_ONE   = 1;
    static final byte KIND_TWO   = 2;
    static final byte KIND_THREE = 3;
    static final byte KIND_FIVE  = 5;
    static final byte KIND_SEVEN = 7;
    static final byte SUB_ZERO     = 0;
    static final byte SUB_ONE      = 1;
    static final byte SUB_ONE_ALT  = 1;
    static final byte SUB_TWO      = 2;

    private byte targetX;
    private byte targetY;
    private byte targetId;
    boolean[] flags;
    short     param;
    byte      type;
    byte subState;
    Sprite    owner;

    Mover(int idx, int type) {
        this.type = (byte)type;
        short[] node = null;
        switch (this.type) {
            case 1: 
                node = GameLoader.switchTable[idx];
                stage = 6;
                dir = node[5];
                targetX = (byte)node[2];
                targetY = (byte)node[3];
                targetId = (byte)node[4];
                // The byte cast keeps typeId in -128..127.
                typeId = (short)(byte)idx;
                // drawTable holds width,height pairs per frame, at dir*2 and dir*2+1.
                width = GameLoader.drawTable[stage][dir << 1];
                height = GameLoader.drawTable[stage][(dir << 1) + 1];
                break;
            case 2: 
                node = GameLoader.hurtZoneTable[idx];
                width = node[2];
                height = node[3];
                param = node[4];
                break;
            case 3: 
                node = GameLoader.doorTable[idx];
                stage = 4;
                dir = (short)(byte)node[2];
                x = node[0];
                y = node[1];
                width = GameLoader.drawTable[stage][dir << 1];
                height = GameLoader.drawTable[stage][(dir << 1) + 1];
                break;
            case 5: 
                node = GameLoader.pickupTable[idx];
                stage = 11;
                dir = node[2];
                width = GameLoader.drawTable[stage][dir << 1];
                height = GameLoader.drawTable[stage][(dir << 1) + 1];
                dx = 3;
                dy = 5;
                subState = 1;
                break;
            case 7: 
                node = GameLoader.checkpointTable[idx];
                typeId = (short)(byte)idx;
                flags = new boolean[8];
                stage = 9;
                dir = 0;
                width = GameLoader.drawTable[stage][dir << 1];
                height = GameLoader.drawTable[stage][(dir << 1) + 1];
                // idx must be 0..7 for this flags array.
                flags[idx] = false;
                break;
        }
        // Every table stores x,y in columns 0 and 1. This overwrites any position set in the
        // switch.
        if (node != null) {
            x = node[0];
            y = node[1];
        }
        alive = true;
    }

    int[] getBox() {
        switch (type) {
            case 2: 
                return new int[] { x, y, width, height };
            case 5: 
                // A fixed 15x15 box, the same as getSelfBox, so pickup and collision agree.
                return new int[] { x, y, 15, 15 };
        }
        return super.getBox();
    }

    void update() {
        advanceFrame();
        // Once the animation of frame 2 has played out, it switches to frame 3 and runs the linked
        // event. triggerAction starts that animation.
        if (type == 1 && dir == 2 && frameStep > GameLoader.animFrames[stage][dir].length - 1) {
            setFrame(3);
            PlayerCharacter.hitCycle[PlayerCharacter.itemSlot] = 0;
            Sprite.game.setPendingEvent(targetId, targetX, targetY);
        }
        // Only substate 2 homes in; it starts at 1.
        if (type == 5 && subState == 2) {
            int tx = 0, ty = 0;
            switch (dir) {
                case 0: 
                    tx = 2 + Sprite.game.camX;
                    ty = 142 + Sprite.game.camY;
                    break;
                case 1: 
                    tx = 10 + Sprite.game.camX;
                    ty = 4 + Sprite.game.camY;
                    break;
                default: break;
            }
            int angle = GameLoader.directionIndex(tx - x, ty - y);
            // A step of 12 stays below the 23 pixels of combined box width (15 + 8), so the sprite
            // cannot jump over the target.
            int speed = 12;
            dx = speed * GameLoader.angleTable[angle] >> 6;
            dy = speed * GameLoader.angleTable[(angle + 10) % 40] >> 6;
            x += dx;
            y += dy;
            if (Sprite.overlaps(getSelfBox(), getTargetBox(dir))) {
                Sprite.game.player.tickCoins();
                alive = false;
            }
        }
    }

    private int[] getSelfBox() {
        return new int[] { x, y, 15, 15 };
    }

    private int[] getTargetBox(int side) {
        int[] box = new int[4];
        switch (side) {
            case 0: 
                box[0] = 2 + Sprite.game.camX;
                // 160 - 10 gives 150 before the map offset is added.
                box[1] = 160 - 10 + Sprite.game.camY;
                break;
            case 1: 
                box[0] = 10 + Sprite.game.camX;
                box[1] = 2 + Sprite.game.camY;
                break;
            default: break;
        }
        box[2] = 8;
        box[3] = 8;
        return box;
    }

    void sendToTarget() {
        Sprite.game.activateTrigger(targetX, targetY);
    }

    void triggerAction() {
        if (type == 1) {
            if (dir == 1) {
                setFrame(2);
            }else {
                Sprite.game.setPendingEvent(targetId, targetX, targetY);
            }
        }
    }
}
