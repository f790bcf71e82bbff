import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShotTest {
    @Test
    public void traceShotStopsAtTheFirstAntOrGroundOnItsLine() {
        AntGameCanvas game = MidletDriver.stoppedRound();
        Terrain terrain = MidletDriver.terrain(game);
        Worm ant = game.teams[1].activeItems[0];
        assertFalse(AntGameCanvas.traceShot(0, 5, Terrain.width - 1, 5, terrain, null));

        assertTrue(AntGameCanvas.traceShot(ant.posX, 0, ant.posX, Terrain.height - 1, terrain, null));
        assertEquals(ant.posX, AntGameCanvas.hitX);
        assertEquals(ant.posY - 12, AntGameCanvas.hitY);

        // the shooter's own body is passed, so the ground under it is hit
        assertTrue(AntGameCanvas.traceShot(ant.posX, 0, ant.posX, Terrain.height - 1, terrain, ant));
        assertTrue(AntGameCanvas.hitY > ant.posY);
        assertFalse(terrain.collides(ant.posX, AntGameCanvas.hitY - 1, false, null));
    }

    @Test
    public void blastDamageFallsOffWithDistance() {
        AntGameCanvas game = MidletDriver.stoppedRound();
        Worm[] ants = {game.teams[0].activeItems[0], game.teams[1].activeItems[0], game.teams[0].activeItems[1],
                game.teams[1].activeItems[1]};
        int[] distance = {0, 12, 20, 40};
        for (int i = 0; i < ants.length; i++) {
            ants[i].posX = 100 + distance[i];
            ants[i].posY = 145;
            ants[i].delay = 0;
        }
        // a shot that starts in the ground explodes where it starts
        ShotController.start(game, MidletDriver.terrain(game), null, 0, 100, 145, 0, 22, 270, true);
        ShotController.update();
        ShotController.reset();
        assertTrue(ants[0].delay > ants[1].delay && ants[1].delay > ants[2].delay && ants[2].delay > 0);
        assertEquals(0, ants[3].delay);
    }

    @Test
    public void aClusterBurstKeepsItsCraterSizeWhenItsBallsExplode() {
        AntGameCanvas game = MidletDriver.stoppedRound();
        Terrain terrain = MidletDriver.terrain(game);
        int y = Terrain.height - 30;
        terrain.carve(40, 5, 40, 50);
        // a mode 2 shot whose fuse has run out bursts in the ground, and its balls explode there
        ShotController.start(game, terrain, null, 2, 60, y, 0, 22, 90, true);
        AntWar.startTime -= 3000;
        ShotController.update();
        // once the blasts have played, the burst has carved its 35 px crater
        AntWar.startTime -= 2200;
        ShotController.render(Image.createImage(1, 1).getGraphics());
        AntWar.startTime += 5200;
        ShotController.reset();
        assertFalse(terrain.collides(72, y, false, null));
    }
}
