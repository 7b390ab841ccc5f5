/*
 * Plays unlocked levels frame by frame through Phone. In level 1, a shooter's shot costs 4 health,
 * its dropped gun arms the player, a shot from that gun costs an enemy 2, and a medkit restores
 * 95. In level 3, the boss reaches phase 3, and its red bar at (200, 20) stays while another enemy
 * follows it in the list. Beating the boss leads to screen 28 and then to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Guns and medkits in the market, the boss in the factory. */
public class LevelsTest {
    @Test
    public void shooterFiresDropsItsGunWhichArmsThePlayerWhoShootsAlongTheRow() throws Exception {
        Phone p = Phone.unlocked();
        p.playLevel(1);
        p.frame();
        Monster shooter = (Monster) p.game.enemies.elementAt(0);
        assertEquals(1, shooter.kind);
        // Waits up to 3000 frames for the first hit; health starts at 95.
        for (int i = 0; i < 3000 && GameScreen.health == 95; i++) {
            p.frame();
        }
        assertEquals(91, GameScreen.health); // a shot takes 4
        for (int i = 0; i < 3000 && GameScreen.pickups.size() == 0; i++) {
            p.fight();
        }
        Projectile gun = (Projectile) GameScreen.pickups.elementAt(0);
        // once the shooter, now unarmed, is beaten, the player walks over its gun
        for (int i = 0; i < 3000 && !GameScreen.armed; i++) {
            // While the shooter is still in the enemy list, the player keeps fighting it; only
            // after that does he walk to 10 right of and 16 below the gun's point.
            if (p.game.enemies.contains(shooter)) {
                p.fight();
            } else {
                p.walkTo(gun.x + 10, gun.y + 16);
                p.frame();
            }
        }
        assertTrue(GameScreen.armed);
        // the gun's ammo, less a shot if the punch that came with the pick-up fired it
        assertTrue(gun.amount - GameScreen.ammo <= 1);
        int health = enemyHealth(p);
        for (int i = 0; i < 2000 && enemyHealth(p) == health; i++) {
            Monster enemy = (Monster) p.game.enemies.elementAt(0);
            // Fires only when within 3 pixels of the enemy's row and facing it; enemy.posX minus
            // viewX turns its level x into the screen x compared with the player's.
            if (Math.abs(enemy.posY - GameScreen.currentY) > 3 || GameScreen.facingRight != enemy.posX - p.game.map.viewX > GameScreen.currentX) {
                p.fight();
            } else {
                p.press(Phone.FIRE);
                p.frames(2);
            }
        }
        // One shot: 2 off the enemies' total health and one round of ammo.
        assertEquals(health - 2, enemyHealth(p));
        assertEquals(gun.amount - 1, GameScreen.ammo);
    }

    static int enemyHealth(Phone p) {
        // Sums every enemy, so a hit on any of them changes the total.
        int sum = 0;
        for (int i = 0; i < p.game.enemies.size(); i++) {
            sum += ((Monster) p.game.enemies.elementAt(i)).health;
        }
        return sum;
    }

    @Test
    public void walkingOverAMedkitRestoresFullHealth() throws Exception {
        Phone p = Phone.unlocked();
        p.playLevel(1);
        GameScreen.health = 50;
        p.walkTo(310, 280);
        p.frame();
        assertEquals(95, GameScreen.health);
    }

    @Test
    public void theBossFightsInThreePhasesAndItsDefeatCompletesTheGame() throws Exception {
        Phone p = Phone.unlocked();
        p.playLevel(3);
        boolean bar = false;
        boolean withOther = false;
        for (int i = 0; i < 20000 && p.game.screen == 15; i++) {
            // Health is topped up every turn so the player outlasts the boss.
            GameScreen.health = 95;
            p.fight();
            bar |= p.game.bossVisible && p.pixel(200, 20) == 0xff0000;
            if (bar && !withOther && p.game.enemies.size() == 1) {
                // a regular enemy behind the boss in the list keeps the boss's bar
                withOther = true;
                // The added enemy goes after the boss in the list, and a single redraw with it
                // there must still show the bar.
                Monster other = new Monster((byte) 3, 0, 260, (byte) 100, p.game.enemyAnimations[3], (byte) 0, 1);
                p.game.enemies.addElement(other);
                p.game.renderScene(p.g);
                assertTrue(p.game.bossVisible && p.pixel(200, 20) == 0xff0000);
                p.game.enemies.removeElement(other);
            }
        }
        assertTrue(bar && withOther);
        assertEquals(3, Monster.bossPhase);
        assertEquals(28, p.game.screen);
        p.press(Phone.OK);
        assertEquals(4, p.game.screen);
    }
}
