/*
 * Exercises IKConfigIO against config.json files in the fixture's shared assets folder. The tests
 * cover reading a full section with its defaults, merging a changed config back while every other
 * key stays equal, creating a missing folder, reading broken files as defaults and then
 * overwriting them, leaving a non-UTF-8 file untouched byte for byte, and detecting Blockbench
 * models. Each test makes its own model id from nanoTime, so no two tests share a file.
 */
package velsafen.bbsik.addon.ik;

import velsafen.bbsik.addon.ArmFixture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 2: the bbsik_ik section of a model's config.json.
 */
public class IKConfigIOTest
{
    /**
     * Keys outside the section with nested arrays, mixed value types, a number above the int range
     * (3000000000 > 2147483647), a fraction, escaped quotes and an empty list, so the merge test
     * can check that each one survives as equal JSON. The trailing comma lets SECTION follow
     * directly.
     */
    private static final String OTHERS = "\"textures\": {\"skin\": \"a.png\", \"layers\": [1, 2.5, \"x\", true, {\"deep\": false}]},"
        + " \"scale\": 3000000000, \"ratio\": 0.75, \"name\": \"Arm \\\"A\\\"\", \"flag\": true, \"list\": [],";

    /**
     * Covers a space-padded solver name, a hyphenated one, constraints on only some axes, a pole
     * without an enabled flag, sections with enabled false, a disabled chain and a bone entry that
     * is the number 7 rather than an object.
     */
    private static final String SECTION = "\"bbsik_ik\": {\"enabled\": true, \"debug\": true, \"chains\": ["
        + "{\"locator\": \"hand_ik\", \"solver\": \" CCD \", \"bones\": ["
        + "  {\"name\": \"hand\", \"constraints\": {\"x\": {\"min\": -10, \"max\": 45.5}, \"z\": {\"min\": 0, \"max\": 5}}},"
        + "  {\"name\": \"elbow\", \"pole\": {\"x\": 1, \"y\": 2, \"z\": -3}},"
        + "  {\"name\": \"shoulder\", \"constraints\": {\"enabled\": false}, \"pole\": {\"enabled\": false, \"z\": 4}}]},"
        + "{\"enabled\": false, \"locator\": \"foot_ik\", \"solver\": \"constrained-fabrik\", \"bones\": [{\"name\": \"foot\"}, 7, {\"name\": \"knee\"}]}"
        + "]}";

    private static String newModel(String config)
    {
        // A null config writes nothing, so the model then has no folder at all.
        String id = "io" + System.nanoTime();
        if (config != null)
        {
            // Touching ArmFixture.ASSETS runs its static block, so BBSMod's assets folder is set
            // before IKConfigIO is called.
            ArmFixture.write(new File(ArmFixture.ASSETS, "models/" + id + "/config.json"), config);
        }
        return id;
    }

    @Test
    public void readGivesWhatTheFileSaysWithDefaults()
    {
        IKConfig cfg = IKConfigIO.read(newModel("{" + OTHERS + SECTION + "}"));

        assertTrue(cfg.enabled);
        assertTrue(cfg.debug);
        assertEquals(2, cfg.chains.size());

        IKChain arm = cfg.chains.get(0);
        assertTrue(arm.enabled);
        assertEquals("hand_ik", arm.locator);
        // The padding spaces around " CCD " are ignored when the solver is matched.
        assertEquals(IKChain.Solver.CCD, arm.solver);
        assertEquals(3, arm.bones.size());

        IKBoneEntry hand = arm.bones.get(0);
        assertEquals("hand", hand.name);
        assertTrue(hand.hasConstraints && hand.constraintsEnabled);
        assertEquals(-10D, hand.x.min);
        assertEquals(45.5D, hand.x.max);
        // The y axis is absent from the hand's constraints, so it reads as the default range
        // -360..360.
        assertEquals(-360D, hand.y.min);
        assertEquals(360D, hand.y.max);
        assertEquals(5D, hand.z.max);
        assertFalse(hand.hasPole);

        IKBoneEntry elbow = arm.bones.get(1);
        // The elbow has no constraints object, so hasConstraints is false, while a pole without an
        // enabled member counts as enabled.
        assertFalse(elbow.hasConstraints);
        assertTrue(elbow.hasPole && elbow.poleEnabled);
        assertEquals(-3D, elbow.poleZ);

        IKBoneEntry shoulder = arm.bones.get(2);
        // An explicit enabled false sets the has flag but leaves the matching enabled flag false.
        assertTrue(shoulder.hasConstraints && !shoulder.constraintsEnabled);
        assertTrue(shoulder.hasPole && !shoulder.poleEnabled);

        IKChain leg = cfg.chains.get(1);
        assertFalse(leg.enabled);
        assertEquals(IKChain.Solver.CONSTRAINED_FABRIK, leg.solver);
        // The numeric entry 7 is dropped, so the leg has two bones and knee moves to index 1.
        assertEquals(2, leg.bones.size());
        assertEquals("knee", leg.bones.get(1).name);
    }

    @Test
    public void writeMergedKeepsOtherKeysAndReplacesTheSection() throws Exception
    {
        String id = newModel("{" + OTHERS + SECTION + "}");
        IKConfig cfg = IKConfigIO.read(id);
        cfg.debug = false;
        // The int overload removes by index, so this drops the second chain, the leg.
        cfg.chains.remove(1);
        cfg.chains.get(0).solver = IKChain.Solver.FABRIK;
        cfg.chains.get(0).bones.get(1).poleX = 9;

        IKConfigIO.writeMerged(id, cfg);

        File file = IKConfigIO.getModelConfigFile(id);
        JsonObject written = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        JsonObject original = JsonParser.parseString("{" + OTHERS + SECTION + "}").getAsJsonObject();
        for (String key : original.keySet())
        {
            if (!key.equals(IKConstants.IK_KEY))
            {
                assertEquals(original.get(key), written.get(key), key);
            }
        }
        // Equal sizes together with every non-section key matching means the merge added or
        // dropped no key besides the section.
        assertEquals(original.size(), written.size());

        JsonObject section = written.getAsJsonObject(IKConstants.IK_KEY);
        assertEquals(1, section.getAsJsonArray("chains").size());
        // The second bone is written with the label "bone 2".
        assertEquals("bone 2", section.getAsJsonArray("chains").get(0).getAsJsonObject().getAsJsonArray("bones").get(1).getAsJsonObject().get("label").getAsString());

        IKConfig back = IKConfigIO.read(id);
        assertFalse(back.debug);
        assertEquals(1, back.chains.size());
        assertEquals(IKChain.Solver.FABRIK, back.chains.get(0).solver);
        assertEquals(9D, back.chains.get(0).bones.get(1).poleX);
        // The hand's untouched x.min of -10 survives the write and the read back.
        assertEquals(-10D, back.chains.get(0).bones.get(0).x.min);
    }

    @Test
    public void writeMergedCreatesAMissingModelFolder()
    {
        // Passing null leaves no folder, so writeMerged has to create it.
        String id = newModel(null);
        IKConfig cfg = new IKConfig();
        cfg.enabled = true;
        cfg.chains.add(new IKChain());

        IKConfigIO.writeMerged(id, cfg);

        assertTrue(IKConfigIO.read(id).enabled);
        assertEquals(1, IKConfigIO.read(id).chains.size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "not json {", "[1, 2]"})
    public void brokenFilesReadAsDefaultAndAreOverwrittenWithTheSection(String text)
    {
        // "" maps to no file at all; the other two are text that does not parse and a JSON array
        // instead of an object.
        String id = newModel(text.isEmpty() ? null : text);

        IKConfig cfg = IKConfigIO.read(id);
        assertFalse(cfg.enabled);
        assertTrue(cfg.chains.isEmpty());

        cfg.enabled = true;
        IKConfigIO.writeMerged(id, cfg);
        assertTrue(IKConfigIO.read(id).enabled);
    }

    @Test
    public void writeMergedLeavesAFileThatIsNotUtf8Alone() throws Exception
    {
        String id = newModel("{}");
        File file = IKConfigIO.getModelConfigFile(id);
        // In ISO-8859-1 the é is a single byte that is not valid UTF-8, and Files.write stores the
        // raw bytes as they are.
        byte[] latin1 = "{\"name\": \"Bras \u00e9\", \"scale\": 2}".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(file.toPath(), latin1);

        IKConfigIO.writeMerged(id, IKConfigIO.read(id));

        // The file must come back identical byte for byte after the merge.
        assertArrayEquals(latin1, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void blockbenchModelNeedsABbsJson()
    {
        String id = newModel("{}");
        // A config.json alone does not make a Blockbench model.
        assertFalse(IKConfigIO.isBlockbenchModel(id));

        ArmFixture.write(new File(IKConfigIO.getModelConfigFile(id).getParentFile(), "arm.bbs.json"), "{}");
        assertTrue(IKConfigIO.isBlockbenchModel(id));
        // An empty id gives false.
        assertFalse(IKConfigIO.isBlockbenchModel(""));
    }
}
