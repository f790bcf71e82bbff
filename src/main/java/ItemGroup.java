/*
 * Holds a team's worms in two parallel sets, and setup points activeItems at one of them and
 * spawns each worm of that set across the terrain. After setup, the game drives every active worm
 * through updateAll, the key methods and render. activeIndex marks the worm whose turn it is, and
 * advance moves it on to the next living one.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One team's worms. Both a player set and a phone set (AntBrain) are built up front, and setup
 * chooses which one is active.
 */
public class ItemGroup
{
    public Worm playerItems[];
    public Worm phoneItems[];
    public Worm activeItems[];
    private int activeIndex = 0;
    private static int totalCount = 0;
    public boolean primary;
    public boolean playerControlled;
    private int team;


    public ItemGroup(boolean primary, int team, int count)
    {
        this.team = team;
        this.primary = primary;
        playerItems = new Worm[count];
        phoneItems = new Worm[count];
        for (int i = 0; i < count; i++)
        {
            playerItems[i] = new Worm(primary, team, false);
            phoneItems[i] = new AntBrain(primary, team, true);
        }
    }


    /**
     * setup leaves activeIndex unchanged, so the turn position carries over into the newly chosen
     * set.
     */
    public void setup(AntGameCanvas game, Terrain terrain, boolean playerControlled)
    {
        this.playerControlled = playerControlled;
        int startX = 0;
        if (team == 0)
        {
            // Team 0 starts from the right side. With width 240, the worms spawn at 160, 190 and
            // 220; other teams spawn at 30, 60 and 90.
            startX = terrain.width - 50 - 60;
        }
        if (playerControlled)
        {
            activeItems = playerItems;
        }
        else
        {
            activeItems = phoneItems;
        }
        for (int index = 0; index < activeItems.length; index++)
        {
            activeItems[index].spawn(game, terrain, startX + (index + 1) * 30);
        }

    }

    public void clearStates()
    {
        for (int index = 0; index < activeItems.length; index++)
        {
            // delay is the field that explodeAt adds blast damage to, and this sets it to -1 on
            // every active worm.
            activeItems[index].delay = -1;
        }
    }

    public void updateAll()
    {
        for (int index = 0; index < activeItems.length; index++)
        {
            activeItems[index].update();
        }
    }

    public void deactivateCurrent()
    {
        activeItems[activeIndex].deactivate();
    }

    public boolean allDone()
    {
        // An empty set counts as all dead.
        boolean allDead = true;
        for (int index = 0; index < activeItems.length; index++)
        {
            if (!activeItems[index].isDead())
            {
                allDead = false;
            }
        }
        return allDead;
    }

    public void advance()
    {
        // move to the next item that is still alive
        do
        {
            // At least one active worm must be alive, since the loop stops only on a living one.
            // With worms 0, 1 and 2 and worm 1 dead, index 0 moves to 2.
            activeIndex++;
            activeIndex %= activeItems.length;
        }
        while (activeItems[activeIndex].isDead());
        activeItems[activeIndex].activate();
    }

    public Worm current()
    {
        return activeItems[activeIndex];
    }

    public void keyReleased(int keyCode)
    {
        for (int index = 0; index < activeItems.length; index++)
        {
            activeItems[index].onKeyReleased(keyCode);
        }
    }

    public void keyPressed(int keyCode)
    {
        // Every active worm receives the key, not only the current one.
        for (int index = 0; index < activeItems.length; index++)
        {
            activeItems[index].onKeyPressed(keyCode);
        }
    }

    public void render(Graphics g)
    {
        for (int index = 0; index < activeItems.length; index++)
        {
            if (index != activeIndex)
            {
                activeItems[index].paint(g);
            }
        }
        // The current worm is painted last so it appears over any worm it overlaps.
        activeItems[activeIndex].paint(g);
    }
}
