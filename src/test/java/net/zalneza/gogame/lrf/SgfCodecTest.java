/*
 * Reads an SGF string with SgfCodec, writes it out, and parses that output again. The second write
 * must equal the first, and game info, setup stones, comments, marks, variations and a pass must
 * all survive.
 */
package net.zalneza.gogame.lrf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SgfCodecTest {

    /**
     * The first move's comment holds an escaped bracket, which must read back as "a ] b"; the
     * second variation ends in a pass, B[].
     */
    private static final String SGF = "(;GM[1]FF[4]SZ[9]KM[6.5]PB[Ann]PW[Bob]BR[3d]RE[W+R]EV[Cup]AB[cc][dd]AW[ee]C[start]"
            + ";B[ff]TR[cc]C[a \\] b](;W[gf];B[gg])(;W[fg]LB[ff:A];B[]))";

    private static GameTree read(String text) throws Exception {
        return new SgfCodec().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readWriteReadKeepsMovesVariationsAndProperties() throws Exception {
        GameTree first = read(SGF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        first.writeSgf(out);
        String written = out.toString("UTF-8");
        GameTree game = GameTree.Companion.parse(written);
        // Comparing two writes instead of the input lets the writer choose its own property order
        // and layout, as long as rewriting its output changes nothing.
        assertEquals(written, game.toSgf());

        assertEquals("Ann", game.info.blackName);
        assertEquals("Bob", game.info.whiteName);
        assertEquals("3d", game.info.blackRank);
        assertEquals("Cup", game.info.event);
        assertEquals(6.5, game.info.komi, 0);
        assertEquals("W+R", game.info.result.toString());
        assertEquals("start", game.getRootNode().getComment());
        // AB[cc] puts a black stone (1) at (2,2) and AW[ee] a white one (2) at (4,4); letters
        // count from a = 0.
        assertEquals(1, game.getBoard().getCell(2, 2));
        assertEquals(2, game.getBoard().getCell(4, 4));

        game.stepForward(1);
        GameNode move = game.getCurrentNode();
        assertEquals("a ] b", move.getComment());
        // B[ff] gives x = 5; it has the two variations as children and one mark, the triangle.
        assertEquals(5, move.x);
        assertEquals(2, move.children.size());
        assertEquals(1, move.marks.size());
        assertEquals(2, game.getNextColor());

        game.stepForward(1);
        // nextVariation switches to W[fg], which puts white at (5,6); the next step reaches the
        // pass, with x = -1.
        game.nextVariation();
        game.stepForward(1);
        assertEquals(2, game.getBoard().getCell(5, 6));
        assertEquals(-1, game.getCurrentNode().x);
        // The label LB[ff:A] sits on the W[fg] node, which is the parent of the pass.
        assertEquals('A', game.getCurrentNode().parent.marks.get(0).getSymbol());
    }
}
