package net.zalneza.gogame.lrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GoRulesTest {

    private static GameTree play(int... xy) {
        GameTree game = new GameTree(9, 6.5, 0);
        for (int i = 0; i < xy.length; i += 2) {
            assertTrue("move " + i / 2, game.playMove(xy[i], xy[i + 1]));
        }
        return game;
    }

    @Test
    public void captureSuicideAndUndo() {
        // B(1,0) W(0,0) B(0,1) captures the corner stone
        GameTree game = play(1, 0, 0, 0, 0, 1);
        assertEquals(0, game.getBoard().getCell(0, 0));
        assertEquals(1, game.getWhiteCaptures());
        // White back in the corner would have no liberty and captures nothing
        assertFalse(game.playMove(0, 0));
        game.undoMove(false);
        assertEquals(2, game.getBoard().getCell(0, 0));
        // the capture again, then a new game starts with none
        game.redoAll();
        game.reset();
        assertEquals(0, game.getWhiteCaptures());
    }

    @Test
    public void koRetakeWaitsOneMove() {
        // Black (1,0) (0,1) (1,2), white (2,0) (3,1) (2,2) (1,1); black (2,1) takes (1,1)
        GameTree game = play(1, 0, 2, 0, 0, 1, 3, 1, 1, 2, 2, 2, 8, 8, 1, 1, 2, 1);
        assertEquals(0, game.getBoard().getCell(1, 1));
        assertFalse(game.playMove(1, 1));
        assertTrue(game.playMove(8, 7));
        assertTrue(game.playMove(8, 6));
        assertTrue(game.playMove(1, 1));
        assertEquals(0, game.getBoard().getCell(2, 1));
    }
}
