/*
 * Builds a static level object from one row of a GameLoader table chosen by type, then gives it a
 * type-specific hit box and per-tick behaviour. Switches post an event either at once or when
 * their opening animation finishes. Pickups in the homing sub-state fly toward a camera-relative
 * screen corner each tick and die on reaching it.
 */
package act_02;

public class Mover extends Sprite {
    private static final byte DIR_SWITCH  = 0;
    private static final byte DIR_LOCKED  = 1;
    private static final byte DIR_OPENING = 2;
    private static final byte DIR_OPEN    = 3;

    static final byte TYPE_SWITCH     = 1;
    static final byte TYPE_HAZARD     = 2;
    static final byte TYPE_DOOR       = 3;
    static final byte TYPE_PICKUP     = 5;
    static final byte TYPE_CHECKPOINT = 7;
    static final byte PICKUP_HEALTH  = 0;
    static final byte PICKUP_COIN    = 1;
    static final byte SUB_RESTING    = 1;
    static final byte SUB_HOMING     = 2;

    private byte targetX;
    private byte targetY;
    private byte targetId;
    boolean[] flags;
    short     param;
    byte      type;
    byte subState;
    Sprite    owner;

    /**
     * Row columns 0 and 1 give x and y. An unmatched type value leaves node null, so only alive is
     * set and position and size keep their defaults.
     */
    Mover(int idx, int type) {
        this.type = (byte)type;
        short[] node = null;
        switch (this.type) {
            case TYPE_SWITCH: 
                node = GameLoader.switchTable[idx];
                stage = 6;
                dir = node[5];
                targetX = (byte)node[2];
                targetY = (byte)node[3];
                targetId = (byte)node[4];
                // The byte cast keeps the low eight bits, sign-extended, so idx 200 yields -56.
                typeId = (short)(byte)idx;
                // drawTable[stage] holds width, height pairs indexed by 2*dir, so dir 3 reads
                // columns 6 and 7.
                width = GameLoader.drawTable[stage][dir << 1];
                height = GameLoader.drawTable[stage][(dir << 1) + 1];
                break;
            case TYPE_HAZARD: 
                node = GameLoader.hazardTable[idx];
                width = node[2];
                height = node[3];
                param = node[4];
                break;
            case TYPE_DOOR: 
                node = GameLoader.doorTable[idx];
                stage = 4;
                dir = (short)(byte)node[2];
                x = node[0];
                y = node[1];
                width = GameLoader.drawTable[stage][dir << 1];
                height = GameLoader.drawTable[stage][(dir << 1) + 1];
                break;
            case TYPE_PICKUP: 
                node = GameLoader.pickupTable[idx];
                stage = 11;
                dir = node[2];
                width = GameLoader.drawTable[stage][dir << 1];
                height = GameLoader.drawTable[stage][(dir << 1) + 1];
                dx = 3;
                dy = 5;
                subState = SUB_RESTING;
                break;
            case TYPE_CHECKPOINT: 
                node = GameLoader.checkpointTable[idx];
                typeId = (short)(byte)idx;
                // flags[idx] throws ArrayIndexOutOfBoundsException unless idx is below 8.
                flags = new boolean[8];
                stage = 9;
                dir = 0;
                width = GameLoader.drawTable[stage][dir << 1];
                height = GameLoader.drawTable[stage][(dir << 1) + 1];
                flags[idx] = false;
                break;
        }
        if (node != null) {
            x = node[0];
            y = node[1];
        }
        alive = true;
    }

    /**
     * Pickups use a fixed 15x15 box, the same as getSelfBox; unlisted types use Sprite's box.
     */
    int[] getBox() {
        switch (type) {
            case TYPE_HAZARD: 
                return new int[] { x, y, width, height };
            case TYPE_PICKUP: 
                return new int[] { x, y, 15, 15 };
        }
        return super.getBox();
    }

    void update() {
        advanceFrame();
        // Runs once frameStep passes the opening animation's last frame: it shows the open frame,
        // clears the tip state of the current item slot and posts the switch's event.
        if (type == TYPE_SWITCH && dir == DIR_OPENING && frameStep > GameLoader.animFrames[stage][dir].length - 1) {
            setFrame(DIR_OPEN);
            PlayerCharacter.tipStates[PlayerCharacter.itemSlot] = 0;
            Sprite.game.setPendingEvent(targetId, targetX, targetY);
        }
        if (type == TYPE_PICKUP && subState == SUB_HOMING) {
            int tx = 0, ty = 0;
            switch (dir) {
                case PICKUP_HEALTH: 
                    tx = 2 + Sprite.game.camX;
                    ty = 142 + Sprite.game.camY;
                    break;
                case PICKUP_COIN: 
                    tx = 10 + Sprite.game.camX;
                    ty = 4 + Sprite.game.camY;
                    break;
                default: break;
            }
            // The target follows the camera, so steering is recomputed each tick. Adding 10 to the
            // 40-step angle index reads the perpendicular component, and >>6 divides by 64, so an
            // entry of 32 moves 12*32>>6 = 6 pixels on that axis.
            int angle = GameLoader.directionIndex(tx - x, ty - y);
            int speed = 12;
            dx = speed * GameLoader.angleTable[angle] >> 6;
            dy = speed * GameLoader.angleTable[(angle + 10) % 40] >> 6;
            x += dx;
            y += dy;
            // For either pickup kind, the overlap calls tickCoins and removes the pickup.
            if (Sprite.overlaps(getSelfBox(), getTargetBox(dir))) {
                Sprite.game.player.tickCoins();
                alive = false;
            }
        }
    }

    private int[] getSelfBox() {
        return new int[] { x, y, 15, 15 };
    }

    /**
     * Unlisted sides leave the corner at world 0,0. The health box sits at camY+150, below the
     * camY+142 that homing aims for, yet a 15-pixel self box resting there still reaches it.
     */
    private int[] getTargetBox(int side) {
        int[] box = new int[4];
        switch (side) {
            case PICKUP_HEALTH: 
                box[0] = 2 + Sprite.game.camX;
                box[1] = 160 - 10 + Sprite.game.camY;
                break;
            case PICKUP_COIN: 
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

    /**
     * Only switches react. A locked one starts opening and leaves the event to update, and any
     * other state posts the event now.
     */
    void triggerAction() {
        if (type == TYPE_SWITCH) {
            if (dir == DIR_LOCKED) {
                setFrame(DIR_OPENING);
            }else {
                Sprite.game.setPendingEvent(targetId, targetX, targetY);
            }
        }
    }
}
