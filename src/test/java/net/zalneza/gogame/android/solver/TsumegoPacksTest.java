/*
 * Tests tsumego packs read from the shipped lrp assets and from a folder of SGF files. They check
 * each pack's info and answer trees, play right and wrong answers through ProblemSolver while
 * watching getLives, and check that a random challenge draws distinct problems. In these tests
 * getLives is -2 while a problem is still open, positive once solved and 0 after a wrong answer.
 */
package net.zalneza.gogame.android.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.zalneza.gogame.lrf.GameNode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TsumegoPacksTest {
    /**
     * Order matters: the pack at index i must report level number i + 1.
     */
    private static final String[] PACKS = {"beginner_lv1.lrp", "elementary_lv2.lrp", "intermediate_lv3.lrp",
            "middle_level_lv4.lrp", "advanced_lv5.lrp"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The relative path resolves against the working directory of the test run.
     */
    private static DocumentFile shipped(String name) {
        return DocumentFile.fromFile(new File("src/main/assets/problems", name));
    }

    @Test
    public void shippedPacksHoldProblemsWithAnswers() throws Exception {
        for (int i = 0; i < PACKS.length; i++) {
            PackInfo info = TsumegoPack.Companion.readPackInfo("lrp", context, shipped(PACKS[i]));
            assertEquals(i + 1, info.level.getLevelNumber());
            assertTrue(info.problemCount >= 3);
            TsumegoPack pack = TsumegoPack.createPack("lrp", context, shipped(PACKS[i]));
            for (int n = 0; n < pack.getProblemCount(); n++) {
                GameNode root = pack.loadProblem(n).getGame().getRootNode();
                // Every problem root needs a positive level and at least two first moves; the
                // message names the pack and problem that fail.
                assertTrue(PACKS[i] + " " + n, root.level > 0 && root.children.size() >= 2);
                assertTrue(root.labels.size() > 6);
            }
            pack.close();
        }
        assertEquals("Beginner", TsumegoPack.Companion.readPackInfo("lrp", context, shipped(PACKS[0])).name);
    }

    @Test
    public void rightAndWrongAnswers() throws Exception {
        // Beginner problem 1: white's straight three on the top edge; (2,0) kills
        PackNavigator navigator = new PackNavigator(context, "1001", shipped(PACKS[0]), false, -1);
        // (2,0) is the right first move; -2 means the problem is still open.
        navigator.moveTo(0);
        ProblemSolver solver = navigator.problemAt(0);
        assertTrue(solver.playMove(2, 0));
        assertEquals(-2, solver.getLives());
        GameNode reply = solver.pickRandomMove();
        // The reply is random: if White took (1,0), Black plays (3,0), otherwise (1,0).
        assertTrue(solver.playMove(reply.x == 1 ? 3 : 1, 0));
        assertTrue(solver.getLives() > 0);
        // The corner point (0,0) is still empty after the solution.
        assertEquals(0, solver.getGame().getBoard().getCell(0, 0));

        // After reset, (1,0) is a wrong first move: once the reply is played, lives drop to 0.
        solver.reset();
        assertTrue(solver.playMove(1, 0));
        solver.pickRandomMove();
        assertEquals(0, solver.getLives());
        navigator.close();
    }

    @Test
    public void challengeDrawsEachProblemOnce() throws Exception {
        RandomChallengePack challenge = new RandomChallengePack(context, shipped(PACKS[1]), null, 3, 3);
        challenge.moveTo(0);
        java.util.Set<String> drawn = new java.util.HashSet<>();
        while (challenge.hasNext()) {
            // The SGF text stands for the problem, so the set size counts distinct problems drawn.
            drawn.add(challenge.next().getGame().toSgf());
        }
        // The second shipped pack is expected to report pack id 1002.
        assertEquals(3, drawn.size());
        assertEquals(1002, challenge.getPackId());
    }

    @Test
    public void folderOfSgfFiles() throws Exception {
        File dir = tmp.newFolder("My problems");
        // Black (0,0) is right against either White reply; Black (1,0), answered by White (0,0),
        // is marked Wrong.
        String sgf = "(;SZ[19]AB[da][db][dc][cc][cd][bd][ad]AW[ca][cb][bb][bc][ac]"
                + "(;B[aa](;W[ba];B[ab]C[RIGHT])(;W[ab];B[ba]C[RIGHT]))(;B[ba];W[aa]C[Wrong]))";
        // The files are written out of name order and next to a text file and a subfolder, yet
        // only the two .sgf files count as problems.
        for (String name : new String[]{"2.sgf", "1.sgf", "notes.txt"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(sgf.getBytes(StandardCharsets.UTF_8));
            }
        }
        new File(dir, "sub").mkdir();
        DocumentFile folder = DocumentFile.fromFile(dir);

        PackInfo info = TsumegoPack.Companion.readPackInfo("folder", context, folder);
        assertEquals(2, info.problemCount);
        // The pack name comes from the folder name.
        assertEquals("My problems", info.name);
        TsumegoPack pack = TsumegoPack.createPack("folder", context, folder);
        assertEquals(2, pack.getProblemCount());

        ProblemSolver solver = pack.loadProblem(1);
        assertTrue(solver.playMove(0, 0));
        GameNode reply = solver.pickRandomMove();
        // White at (1,0) is answered at (0,1), White at (0,1) at (1,0), as in the two RIGHT lines.
        assertTrue(solver.playMove(reply.x == 1 ? 0 : 1, reply.x == 1 ? 1 : 0));
        assertEquals(1, solver.getLives());
        solver.reset();
        assertTrue(solver.playMove(1, 0));
        solver.pickRandomMove();
        assertEquals(0, solver.getLives());
    }
}
