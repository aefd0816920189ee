package act_02;

import org.junit.After;
import org.junit.Before;

/** The fixture of the stage-0 play tests: each test starts with stage 0 in play (Stage0.start) and the player's floor. */
abstract class OnStage0 {

    Stage0 p;

    int floor;

    @Before
    public void play() {
        p = Stage0.start();
        floor = p.pl("y");
    }

    @After
    public void stop() {
        p.stop();
    }
}
