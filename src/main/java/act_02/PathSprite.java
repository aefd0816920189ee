/*
 * Moves a platform-style sprite along one of four routes read from its pathTable row: a stationary
 * animation, an elliptical sweep around a base point, a closed chain of waypoints, or a scripted
 * wait-then-fall. Each tick, update advances the animation, computes the new position and hands
 * the change in x and y to an attached Actor through moveBy, so a rider travels with the platform.
 * A set finished flag stops update entirely.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite driven by one row of GameLoader.pathTable. Only type 0 reads that row; any other type
 * keeps default fields, never paints and has no hit box.
 */
public class PathSprite extends Sprite {
    static final int PHASE_START = 1;
    static final int PHASE_STOOD_ON = 2;
    static final int PHASE_FALL  = 3;
 
    static final byte ROUTE_LOOP = 2; // oscillates around a base point
    static final byte ROUTE_CHAIN = 3; // follows a closed chain of waypoints
    static final byte ROUTE_ONCE = 1; // stationary, plays its animation

    static final byte KIND_BASIC    = 0;
    static final byte KIND_SCRIPTED = 11; // waits, then drops out of view

    /**
     * These are the endpoints of the current chain segment. update moves from segmentStart toward
     * segmentEnd and shifts both forward on arrival.
     */
    private int[] segmentStart   = new int[2]; // [0]=x  [1]=y
    private int[] segmentEnd     = new int[2]; // [0]=x  [1]=y
    private int   baseX;
    private int   baseY;
    private int   dropStep;

    int     phase;
    int     phaseTimer;
    private byte  mode;
    byte    spawnGroup;
    /**
     * Chain waypoints are stored as flattened x,y pairs, with waypoint k at vertices[2k] and
     * vertices[2k+1].
     */
    private short[] vertices;
    private short   hitCounter;
    private short   angleIndex;
    private short   prevWaypoint;
    private short   type;
    private short   nextWaypoint;
    private short   amplitudeX;
    private short   amplitudeY;
    short   index;
    short   kind;
    boolean finished;
    Actor   listener;

    PathSprite(int idx, int type) {
        angleIndex = 0;
        this.type  = (short)type;
        switch (type) {
            case 0:
                loadConfig(idx);
            break;
            default: break;
        }
    }

    /**
     * Row layout as read here: [0] initial dir, [1] kind, [2] mode, [3] and [4] start position
     * (also the loop's base), [5] speed, with -1 meaning hidden, [6] finished flag, and from [8]
     * the loop amplitudes or the chain vertices.
     */
    private void loadConfig(int idx) {
        index = (short)idx;
        short[] node = GameLoader.pathTable[idx];
        kind = node[1];
        switch (kind) {
            case ROUTE_ONCE: // stationary, no movement
                dx = 0;
                dy = 0;
            break;
            case ROUTE_LOOP: // sinusoidal sweep
                dx = node[5];
                baseX = node[3];
                baseY = node[4];
                amplitudeX = node[8];
                amplitudeY = node[9];
            break;
            case ROUTE_CHAIN: 
                // A chain needs at least two vertex pairs, because nextWaypoint 1 reads
                // vertices[2] and [3]; a row shorter than 12 entries makes that read throw.
                vertices = new short[node.length - 8];
                System.arraycopy(node, 8, vertices, 0, vertices.length);
                prevWaypoint = 0;
                nextWaypoint = (short)(prevWaypoint + 1);
                angleIndex = (short)GameLoader.directionIndex(vertices[nextWaypoint << 1] - vertices[prevWaypoint << 1], vertices[(nextWaypoint << 1) + 1] - vertices[(prevWaypoint << 1) + 1]);
                segmentStart[0] = vertices[prevWaypoint << 1];
                segmentStart[1] = vertices[(prevWaypoint << 1) + 1];
                segmentEnd[0] = vertices[nextWaypoint << 1];
                segmentEnd[1] = vertices[(nextWaypoint << 1) + 1];
                // For the chain, dx is the distance added per tick and dy is the distance covered
                // so far on the current segment. The first update moves the sprite from
                // node[3],node[4] onto the segment.
                dx = node[5];
                dy = 0;
            break;
            case KIND_SCRIPTED: 
                phase = PHASE_START;
                dropStep = 12;
                phaseTimer = 0;
                hitCounter = 0;
            break;
            default: break;
        }
        mode = (byte)node[2];
        x = node[3];
        y = node[4];
        // Any nonzero node[6] makes update return at once, so the sprite neither moves nor
        // animates.
        finished = node[6] != 0;
        stage = 0;
        dir = (short)(byte)node[0];
        listener = null;
        alive = true;
        visible = node[5] != -1;
    }

    /**
     * Hidden type-0 sprites and every other type return null, so callers must handle a missing
     * box.
     */
    int[] getBox() {
        switch (type) {
            case 0: 
                if (!visible) {
                    return null;
                }
            return super.getBox();
            default: break;
        }
        return null;
    }

    void update() {
        if (finished) {
            return;
        }
        advanceFrame();
        // The position from before this tick is kept so the listener gets exactly this tick's
        // displacement, including any snap to a waypoint.
        int prevX = x;
        int prevY = y;
        switch (type) {
            case 0: 
                switch (kind) {
                    case ROUTE_ONCE: 
                        // Only dir 15 and 13 change: once their last frame has played, they move
                        // to 14 and 12.
                        if (dir == 15 || dir == 13) {
                            if (frameStep > GameLoader.animFrames[stage][dir].length - 1) {
                                setFrame(dir - 1);
                            }
                        }
                    break;
                    case ROUTE_LOOP: 
                        // The amplitude is halved by integer division before the multiply.
                        // Amplitude 40 gives radius 20, and an entry of 64 then gives an offset of
                        // 20*64>>6 = 20. The index moves one step per tick, so one lap takes as
                        // many ticks as angleTable has entries.
                        x = baseX + (amplitudeX / 2 * GameLoader.angleTable[angleIndex] >> 6);
                        y = baseY + (amplitudeY / 2 * GameLoader.angleTable[(angleIndex + 10) % 40] >> 6);
                        ++angleIndex;
                        if (angleIndex > GameLoader.angleTable.length - 1) {
                            angleIndex = 0;
                        }
                        if (listener != null) {
                            listener.moveBy(x - prevX, y - prevY);
                        }
                    break;
                    case ROUTE_CHAIN: 
                        // Position is the segment start plus the distance covered along the
                        // segment's angle, so the speed does not depend on segment length.
                        dy += dx;
                        x = segmentStart[0] + (dy * GameLoader.angleTable[angleIndex] >> 6);
                        y = segmentStart[1] + (dy * GameLoader.angleTable[(angleIndex + 10) % 40] >> 6);
                        // On overshoot the sprite snaps to the endpoint, the leftover distance is
                        // dropped and the next segment starts from zero.
                        if (isPastTarget(angleIndex)) {
                            x = segmentEnd[0];
                            y = segmentEnd[1];
                            prevWaypoint = nextWaypoint;
                            // The index wraps after the last pair, which closes the route: with 3
                            // pairs the waypoints run 0, 1, 2, then 0 again.
                            nextWaypoint = nextWaypoint >= vertices.length / 2 - 1 ? 0 : (short)(nextWaypoint + 1);
                            angleIndex = (short)GameLoader.directionIndex(vertices[nextWaypoint << 1] - vertices[prevWaypoint << 1], vertices[(nextWaypoint << 1) + 1] - vertices[(prevWaypoint << 1) + 1]);
                            segmentStart[0] = segmentEnd[0];
                            segmentStart[1] = segmentEnd[1];
                            segmentEnd[0] = vertices[nextWaypoint << 1];
                            segmentEnd[1] = vertices[(nextWaypoint << 1) + 1];
                            dy = 0;
                        }
                        if (listener != null) {
                            listener.moveBy(x - prevX, y - prevY);
                        }
                    break;
                    // Counters and visibility are read from game.movingPlats[index], the slot matching
                    // this row.
                    case KIND_SCRIPTED: 
                        if (phase == PHASE_STOOD_ON) {
                            switch (dir) {
                                case 16: 
                                case 17: 
                                    if (frameStep > GameLoader.animFrames[stage][dir].length - 1) {
                                        Sprite.game.movingPlats[index].visible = false;
                                        // The post-increment compares the old count, so the
                                        // platform stays hidden until the 21st tick after the
                                        // animation ends and then reappears on frame 18.
                                        if (Sprite.game.movingPlats[index].hitCounter++ >= 20) {
                                            Sprite.game.movingPlats[index].visible = true;
                                            this.setFrame(18);
                                        }
                                    }
                                break;
                                case 18: 
                                    if (frameStep > GameLoader.animFrames[stage][dir].length - 1) {
                                        phase = PHASE_START;
                                        // Goes back to the start phase and frame 16 with this
                                        // object's hitCounter cleared.
                                        hitCounter = 0;
                                        this.setFrame(16);
                                    }
                                break;
                                default: 
                                    // With dir 6 the platform starts falling on the third tick in
                                    // this branch; any other dir falls on the eleventh.
                                    if (dir == 6) {
                                        if (Sprite.game.movingPlats[index].hitCounter++ >= 2) {
                                            phase = PHASE_FALL;
                                        }
                                    } else if (Sprite.game.movingPlats[index].hitCounter++ >= 10) {
                                        phase = PHASE_FALL;
                                    }
                                break;
                            }
                        }
                        if (phase == PHASE_FALL) {
                            // The platform drops 12 pixels per tick and is marked dead once its
                            // box no longer overlaps the view rectangle.
                            Sprite.game.movingPlats[index].y += dropStep;
                            if (!GameScreen.rectsOverlap(Sprite.game.movingPlats[index].getBox(), Sprite.game.viewRect())) {
                                Sprite.game.movingPlats[index].alive = false;
                            }
                        }
                        // While the platform falls the rider is not carried; in other phases the
                        // rider gets this sprite's own x and y change.
                        if (phase != PHASE_FALL && listener != null) {
                            listener.moveBy(x - prevX, y - prevY);
                        }
                    break;
                    default: break;
                }
            break;
            default: break;
        }
    }

    /**
     * The angle's quarter of the 40-step circle selects the test. For 0 to 9 the sprite is past
     * when x exceeds the endpoint or y falls below it, and each further quarter flips the
     * comparisons to match its direction. An angle outside 0 to 39 never counts as past.
     */
    private boolean isPastTarget(int angle) {
        if (angle >= 0 && angle < 10) {
            if (x > segmentEnd[0] || y < segmentEnd[1]) {
                return true;
            }
        }else if (angle >= 10 && angle < 20) {
            if (x < segmentEnd[0] || y < segmentEnd[1]) {
                return true;
            }
        }else if (angle >= 20 && angle < 30) {
            if (x < segmentEnd[0] || y > segmentEnd[1]) {
                return true;
            }
        }else if (angle >= 30 && angle < 40 && (x > segmentEnd[0] || y > segmentEnd[1])) {
            return true;
        }
        return false;
    }
    void paint(Graphics g) {
        switch (type) {
            case 0: 
                if (!visible) {
                    return;
                }
            super.paint(g);
            break;
            default: break;
        }
    }

    /**
     * Passing null detaches the rider. Each moving route passes its per-tick displacement to this
     * listener through moveBy.
     */
    void setListener(Actor a) {
        listener = a;
    }
}
