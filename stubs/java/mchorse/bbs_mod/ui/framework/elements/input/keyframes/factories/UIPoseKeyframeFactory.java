// Stand-in for the BBS mod (UIPoseKeyframeFactory, the editor panel of a pose keyframe): holds a pose editor over the keyframe's pose.
package mchorse.bbs_mod.ui.framework.elements.input.keyframes.factories;

import java.util.function.Consumer;

import mchorse.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import mchorse.bbs_mod.ui.utils.pose.UIPoseEditor;
import mchorse.bbs_mod.utils.keyframes.Keyframe;
import mchorse.bbs_mod.utils.pose.Pose;
import mchorse.bbs_mod.utils.pose.PoseTransform;

public class UIPoseKeyframeFactory extends UIKeyframeFactory<Pose>
{
    public UIPoseFactoryEditor poseEditor;

    public UIPoseKeyframeFactory(Keyframe<Pose> keyframe, UIKeyframes editor)
    {
        super(keyframe, editor);

        this.poseEditor = new UIPoseFactoryEditor(editor, keyframe);
        this.add(this.poseEditor);
    }

    @Override
    public void resize()
    {
        super.resize();
    }

    public static class UIPoseFactoryEditor extends UIPoseEditor
    {
        // Not read here; mods reach them through mixins.
        private UIKeyframes editor;
        private Keyframe<Pose> keyframe;

        public UIPoseFactoryEditor(UIKeyframes editor, Keyframe<Pose> keyframe)
        {
            this.editor = editor;
            this.keyframe = keyframe;
            this.setPose(keyframe.getValue());
        }

        /**
         * Hands the keyframe pose's transform of the group to the consumer, which edits it.
         */
        public static void apply(UIKeyframes editor, Keyframe<Pose> keyframe, String group, Consumer<PoseTransform> consumer)
        {
            consumer.accept(keyframe.getValue().get(group));
        }
    }
}
