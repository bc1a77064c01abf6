/*
 * Reaches the weight through BbsikPoseTransformWeightAccess on PoseTransform and Transform
 * objects. It checks how the weight behaves in data round trips, copies, lerps, identity and
 * equals, then at render on the arm fixture, then in UIPoseKeyframeFactory's pose editor. The
 * render test compares rotations as quaternions. The editor test drives the weight trackpad by
 * setting a value and calling its callback, as a drag would.
 */
package velsafen.bbsik.addon.pose;

import velsafen.bbsik.addon.ArmFixture;
import velsafen.bbsik.addon.ik.runtime.EulerUtil;

import java.util.List;

import mchorse.bbs_mod.data.types.MapType;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;
import mchorse.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import mchorse.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import mchorse.bbs_mod.ui.framework.elements.input.keyframes.factories.UIPoseKeyframeFactory;
import mchorse.bbs_mod.ui.framework.elements.utils.UILabel;
import mchorse.bbs_mod.utils.interps.IInterp;
import mchorse.bbs_mod.utils.keyframes.Keyframe;
import mchorse.bbs_mod.utils.pose.Pose;
import mchorse.bbs_mod.utils.pose.PoseTransform;
import mchorse.bbs_mod.utils.pose.Transform;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 5 and 6: the per-locator IK weight that PoseTransformWeightMixin adds, at render and in the
 * pose keyframe editor.
 */
public class PoseWeightTest
{
    private static BbsikPoseTransformWeightAccess weight(Transform transform)
    {
        // The cast succeeds only if the mixin has added this interface to Transform at runtime;
        // otherwise it throws ClassCastException.
        return (BbsikPoseTransformWeightAccess) (Object) transform;
    }

    private static PoseTransform weighted(float w)
    {
        PoseTransform t = new PoseTransform();
        weight(t).bbsik$setWeight(w);
        return t;
    }

    @Test
    public void weightFollowsDataCopyLerpIdentityAndEquals()
    {
        PoseTransform t = new PoseTransform();
        assertEquals(1F, weight(t).bbsik$getWeight());

        weight(t).bbsik$setWeight(0.25F);
        MapType data = new MapType();
        t.toData(data);
        // The key is bbsik_weight, and the -1 default makes a missing key fail the check.
        assertEquals(0.25F, data.getFloat("bbsik_weight", -1F));
        PoseTransform read = new PoseTransform();
        read.fromData(data);
        assertEquals(0.25F, weight(read).bbsik$getWeight());

        MapType full = new MapType();
        weighted(1F).toData(full);
        // A weight of 1 is not written, and reading a map without the key resets read from 0.25
        // back to 1 rather than keeping the old value.
        assertNull(full.get("bbsik_weight"));
        read.fromData(full);
        assertEquals(1F, weight(read).bbsik$getWeight());

        // The setter clamps to 0..1: 1.7 becomes 1 and -0.3 becomes 0.
        assertEquals(1F, weight(weighted(1.7F)).bbsik$getWeight());
        assertEquals(0F, weight(weighted(-0.3F)).bbsik$getWeight());

        PoseTransform copy = weighted(0.8F);
        copy.copy(t);
        assertEquals(0.25F, weight(copy).bbsik$getWeight());
        // Copying from a plain Transform gives the default 1, while copying from a PoseTransform
        // carried 0.25 over.
        copy.copy(new Transform());
        assertEquals(1F, weight(copy).bbsik$getWeight());

        PoseTransform lerp = weighted(1F);
        lerp.lerp(weighted(0F), 0.25F);
        // From 1 toward 0 at 0.25: 1 + (0 - 1) * 0.25 = 0.75.
        assertEquals(0.75F, weight(lerp).bbsik$getWeight(), 1e-6F);

        // This interp uses b and c as its ends and x as the factor. With weights 0, 0.2, 0.6 and 1
        // at 0.5 it gives 0.2 + 0.4 * 0.5 = 0.4, so the middle two weights reach it as b and c.
        IInterp linear = c -> c.b + (c.c - c.b) * c.x;
        lerp.lerp(weighted(0F), weighted(0.2F), weighted(0.6F), weighted(1F), linear, 0.5F);
        assertEquals(0.4F, weight(lerp).bbsik$getWeight(), 1e-6F);

        lerp.identity();
        assertEquals(1F, weight(lerp).bbsik$getWeight());

        assertEquals(weighted(0.5F), weighted(0.5F));
        assertNotEquals(weighted(0.5F), weighted(0.6F));
    }

    /**
     * Root and mid are animated 20 and 10 degrees about z; the weight goes on the target locator
     * and, separately, on mid.
     */
    private static ArmFixture arm(float locatorWeight, float midWeight)
    {
        ArmFixture arm = new ArmFixture(true).locator(6, 10, 0).chain("fabrik", "", "", "");
        arm.form.pose.get("root").rotate.set(0, 0, 20);
        arm.form.pose.get("mid").rotate.set(0, 0, 10);
        weight(arm.form.pose.get("target")).bbsik$setWeight(locatorWeight);
        weight(arm.form.pose.get("mid")).bbsik$setWeight(midWeight);
        arm.render();
        return arm;
    }

    private static Quaternionf rotation(Vector3f euler)
    {
        // Rotations are compared as quaternions, so the angle between two poses does not depend on
        // how their Euler components are written.
        return EulerUtil.toQuaternionBbsDegreesNoInvert(euler.x, euler.y, euler.z);
    }

    @Test
    public void locatorWeightBlendsTheIkResultWithTheAnimation()
    {
        // With locator weight 0 the animated rotations come through exactly.
        ArmFixture none = arm(0F, 1F);
        assertEquals(new Vector3f(0, 0, 20), none.root.current.rotate);
        assertEquals(new Vector3f(0, 0, 10), none.mid.current.rotate);

        // A weight on a bone that is no locator changes nothing: the tip reaches the locator.
        ArmFixture full = arm(1F, 0F);
        assertEquals(0F, full.pivot(full.tip).distance(full.pivot(full.target)), 1e-3F);

        ArmFixture half = arm(0.5F, 1F);
        Quaternionf animated = rotation(new Vector3f(0, 0, 20));
        Quaternionf solved = rotation(full.root.current.rotate);
        Quaternionf blended = rotation(half.root.current.rotate);
        // The angle of the rotation from the animated root pose to the fully solved one; it must
        // exceed 0.1 radians so that halving it can be measured.
        float span = animated.difference(solved, new Quaternionf()).angle();
        assertTrue(span > 0.1F);
        // Weight 0.5 must land halfway along that rotation: if span were 0.6, both angles would be
        // 0.3.
        assertEquals(span / 2F, animated.difference(blended, new Quaternionf()).angle(), 1e-3F);
        assertEquals(span / 2F, blended.difference(solved, new Quaternionf()).angle(), 1e-3F);
    }

    @Test
    public void keyframeEditorEditsTheLocatorWeight()
    {
        ArmFixture arm = new ArmFixture(true).chain("fabrik", "", "", "");
        Keyframe<Pose> keyframe = new Keyframe<>(new Pose());
        UIKeyframeSheet sheet = new UIKeyframeSheet(() -> arm.form);
        sheet.keyframes.add(keyframe);
        UIKeyframes keyframes = new UIKeyframes();
        keyframes.getGraph().sheets.add(sheet);
        UIPoseKeyframeFactory factory = new UIPoseKeyframeFactory(keyframe, keyframes);
        UIPoseKeyframeFactory.UIPoseFactoryEditor editor = factory.poseEditor;

        // Laid out twice, and the checks below find one label and three children in the row, so a
        // second resize adds no extra widgets.
        factory.resize();
        factory.resize();
        List<UIElement> row = editor.fix.getParent().getChildren();
        int fix = row.indexOf(editor.fix);
        UILabel label = (UILabel) row.get(fix + 1);
        UITrackpad trackpad = (UITrackpad) row.get(fix + 2);
        assertEquals("Weight", label.label.get());
        assertEquals(1, row.stream().filter(e -> e instanceof UILabel).count());
        assertEquals(3, row.size());

        editor.fix.setVisible(false);
        factory.resize();
        assertFalse(label.isVisible() || trackpad.isVisible());
        editor.fix.setVisible(true);
        factory.resize();
        assertTrue(label.isVisible() && trackpad.isVisible());

        weight(keyframe.getValue().get("target")).bbsik$setWeight(0.25F);
        weight(keyframe.getValue().get("mid")).bbsik$setWeight(0.6F);

        // The target is the chain's locator, so its trackpad shows 0.25 and is enabled, and a
        // callback writes the new weight to the keyframe.
        editor.pickBone("target");
        assertEquals(0.25D, trackpad.getValue(), 1e-6);
        assertTrue(trackpad.isEnabled());
        trackpad.setValue(0.4D);
        trackpad.callback.accept(0.4D);
        assertEquals(0.4F, weight(keyframe.getValue().get("target")).bbsik$getWeight(), 1e-6F);

        editor.pickBone("mid");
        assertEquals(0.6D, trackpad.getValue(), 1e-6);
        // Mid is not a locator: the trackpad shows its 0.6 but is disabled, and a callback leaves
        // the weight unchanged.
        assertFalse(trackpad.isEnabled());
        trackpad.callback.accept(0.1D);
        assertEquals(0.6F, weight(keyframe.getValue().get("mid")).bbsik$getWeight(), 1e-6F);
        assertSame(label.getParent(), trackpad.getParent());
    }
}
