/*
 * Builds a three-ant group apart from the round and checks that advance passes over ants with
 * state 8, and that allDone turns true only once every ant has that state.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemGroupTest {
    @Test
    public void advanceSkipsDeadAntsAndAllDoneWaitsForTheLast() {
        AntGameCanvas game = MidletDriver.stoppedRound();
        ItemGroup group = new ItemGroup(false, 1, 3);
        group.setup(game, MidletDriver.terrain(game), true);
        Worm[] ants = group.activeItems;
        ants[1].state = 8;
        group.advance();
        assertSame(ants[2], group.current());
        group.advance();
        // From ant 2, advance wraps around to ant 0.
        assertSame(ants[0], group.current());

        ants[2].state = 8;
        assertFalse(group.allDone());
        ants[0].state = 8;
        assertTrue(group.allDone());
    }
}
