package velsafen.bbsik.addon.ui.ik;

import velsafen.bbsik.addon.ik.IKBoneEntry;
import velsafen.bbsik.addon.ik.IKChain;
import velsafen.bbsik.addon.ik.IKConfig;
import velsafen.bbsik.addon.ik.IKConfigIO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton;
import mchorse.bbs_mod.ui.framework.elements.buttons.UICirculate;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIToggle;
import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;
import mchorse.bbs_mod.ui.utils.UI;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * IK section of the General form panel. Edits the given IKConfig in place and writes it into the
 * model's config.json after every change.
 */
@Environment(EnvType.CLIENT)
public class UIIKSection extends UIElement
{
    public final UIToggle enabled;
    public final UIToggle debug;
    public final UIButton addChain;

    /**
     * One row per chain, in config order. Rebuilt whenever a chain or a bone is added or removed.
     */
    public final List<ChainRow> chains = new ArrayList<>();

    private final UIElement chainColumn = new UIElement();

    // Empty until setContext; writeMerged ignores an empty id, so nothing is written before then.
    private String modelId = "";
    private List<String> bones = Collections.emptyList();
    private IKConfig config = new IKConfig();

    public UIIKSection()
    {
        this.enabled = new UIToggle(IKey.raw("IK enabled"), toggle ->
        {
            this.config.enabled = toggle.getValue();
            this.save();
        });
        this.debug = new UIToggle(IKey.raw("Debug"), toggle ->
        {
            this.config.debug = toggle.getValue();
            this.save();
        });
        this.addChain = new UIButton(IKey.raw("Add chain"), button ->
        {
            this.config.chains.add(new IKChain());
            this.changeStructure();
        });

        this.add(UI.label(IKey.raw("Inverse kinematics")), this.enabled, this.debug, this.chainColumn, this.addChain);
    }

    public void setContext(String modelId, List<String> bones, IKConfig cfg)
    {
        this.modelId = modelId;
        // Copied, so a later change to the caller's list cannot shift the pickers' labels.
        this.bones = new ArrayList<>(bones);
        this.config = cfg;

        this.enabled.setValue(cfg.enabled);
        this.debug.setValue(cfg.debug);
        this.rebuild();
    }

    private void save()
    {
        IKConfigIO.writeMerged(this.modelId, this.config);
    }

    /**
     * Adding or removing a chain or bone changes which rows exist, so they are built again.
     */
    private void changeStructure()
    {
        this.save();
        this.rebuild();

        // The section's height changed, so the column around it lays out again.
        UIElement parent = this.getParent();

        (parent == null ? this : parent).resize();
    }

    private void rebuild()
    {
        this.chainColumn.removeAll();
        this.chains.clear();

        for (int i = 0; i < this.config.chains.size(); i++)
        {
            ChainRow row = new ChainRow(this.config.chains.get(i), i);

            this.chains.add(row);
            this.chainColumn.add(row);
        }
    }

    /**
     * A picker over the bone names. A value not among them (a bone the model lacks, or "" for none)
     * becomes an extra last label, so the config's own name still shows and stays until the user
     * picks another one.
     */
    private UICirculate bonePicker(String value, Consumer<String> setter)
    {
        List<String> names = new ArrayList<>(this.bones);

        if (!names.contains(value))
        {
            names.add(value);
        }

        UICirculate picker = new UICirculate(circulate ->
        {
            setter.accept(names.get(circulate.getValue()));
            this.save();
        });

        for (String name : names)
        {
            picker.addLabel(IKey.raw(name.isEmpty() ? "(none)" : name));
        }

        picker.setValue(names.indexOf(value));

        return picker;
    }

    private UITrackpad trackpad(String tooltip, double value, DoubleConsumer setter)
    {
        UITrackpad trackpad = new UITrackpad(number ->
        {
            setter.accept(number);
            this.save();
        });

        trackpad.tooltip(IKey.raw(tooltip));
        trackpad.setValue(value);

        return trackpad;
    }

    /**
     * A rotation limit in degrees; limit() clamps the shown value into -360..360 as well.
     */
    private UITrackpad angle(String tooltip, double value, DoubleConsumer setter)
    {
        return this.trackpad(tooltip, value, setter).limit(-360D, 360D);
    }

    @Environment(EnvType.CLIENT)
    public class ChainRow extends UIElement
    {
        public final IKChain chain;
        public final UIToggle enabled;
        public final UICirculate locator;
        public final UICirculate solver;
        public final UIButton remove;
        public final UIButton addBone;
        public final List<BoneRow> bones = new ArrayList<>();

        ChainRow(IKChain chain, int index)
        {
            this.chain = chain;
            this.enabled = new UIToggle(IKey.raw("Enabled"), toggle ->
            {
                chain.enabled = toggle.getValue();
                UIIKSection.this.save();
            });
            this.enabled.setValue(chain.enabled);
            this.locator = UIIKSection.this.bonePicker(chain.locator, name -> chain.locator = name);

            this.solver = new UICirculate(circulate ->
            {
                chain.solver = IKChain.Solver.fromUi(circulate.getLabels().get(circulate.getValue()).get());
                UIIKSection.this.save();
            });

            for (IKChain.Solver solver : IKChain.Solver.values())
            {
                this.solver.addLabel(IKey.raw(solver.ui));
            }

            // Labels follow the enum order, so a solver's ordinal is its label index.
            this.solver.setValue(chain.solver == null ? 0 : chain.solver.ordinal());

            this.remove = new UIButton(IKey.raw("Remove"), button ->
            {
                UIIKSection.this.config.chains.remove(chain);
                UIIKSection.this.changeStructure();
            });
            this.addBone = new UIButton(IKey.raw("Add bone"), button ->
            {
                // Appended last, so the new bone becomes the root end of the chain.
                chain.bones.add(new IKBoneEntry());
                UIIKSection.this.changeStructure();
            });

            this.add(UI.label(IKey.raw("Chain " + (index + 1))), this.enabled, this.remove);
            this.add(UI.label(IKey.raw("Locator")), this.locator, UI.label(IKey.raw("Solver")), this.solver);

            for (int i = 0; i < chain.bones.size(); i++)
            {
                BoneRow row = new BoneRow(chain, i);

                this.bones.add(row);
                this.add(row);
            }

            this.add(this.addBone);
        }
    }

    @Environment(EnvType.CLIENT)
    public class BoneRow extends UIElement
    {
        public final IKBoneEntry entry;
        public final UICirculate name;
        public final UIButton remove;

        public final UIToggle constraints;
        public final UITrackpad xMin;
        public final UITrackpad xMax;
        public final UITrackpad yMin;
        public final UITrackpad yMax;
        public final UITrackpad zMin;
        public final UITrackpad zMax;

        public final UIToggle pole;
        public final UITrackpad poleX;
        public final UITrackpad poleY;
        public final UITrackpad poleZ;

        BoneRow(IKChain chain, int index)
        {
            IKBoneEntry entry = chain.bones.get(index);
            UIIKSection section = UIIKSection.this;

            this.entry = entry;
            this.name = section.bonePicker(entry.name, name -> entry.name = name);
            this.remove = new UIButton(IKey.raw("Remove"), button ->
            {
                chain.bones.remove(entry);
                section.changeStructure();
            });

            // The has flags decide whether toData writes a section at all. Once the user touches
            // one, it is kept, so switching it off writes enabled=false and keeps the values.
            this.constraints = new UIToggle(IKey.raw("Constraints"), toggle ->
            {
                entry.hasConstraints = true;
                entry.constraintsEnabled = toggle.getValue();
                section.save();
            });
            this.constraints.setValue(entry.hasConstraints && entry.constraintsEnabled);
            this.xMin = section.angle("X min", entry.x.min, v -> { entry.hasConstraints = true; entry.x.min = v; });
            this.xMax = section.angle("X max", entry.x.max, v -> { entry.hasConstraints = true; entry.x.max = v; });
            this.yMin = section.angle("Y min", entry.y.min, v -> { entry.hasConstraints = true; entry.y.min = v; });
            this.yMax = section.angle("Y max", entry.y.max, v -> { entry.hasConstraints = true; entry.y.max = v; });
            this.zMin = section.angle("Z min", entry.z.min, v -> { entry.hasConstraints = true; entry.z.min = v; });
            this.zMax = section.angle("Z max", entry.z.max, v -> { entry.hasConstraints = true; entry.z.max = v; });

            this.pole = new UIToggle(IKey.raw("Pole"), toggle ->
            {
                entry.hasPole = true;
                entry.poleEnabled = toggle.getValue();
                section.save();
            });
            this.pole.setValue(entry.hasPole && entry.poleEnabled);
            this.poleX = section.trackpad("Pole X offset", entry.poleX, v -> { entry.hasPole = true; entry.poleX = v; });
            this.poleY = section.trackpad("Pole Y offset", entry.poleY, v -> { entry.hasPole = true; entry.poleY = v; });
            this.poleZ = section.trackpad("Pole Z offset", entry.poleZ, v -> { entry.hasPole = true; entry.poleZ = v; });

            // Config order runs from the effector (first) to the root (last).
            String end = index == 0 ? " (effector)" : (index == chain.bones.size() - 1 ? " (root)" : "");

            this.add(UI.label(IKey.raw("Bone " + (index + 1) + end)), this.name, this.remove);
            this.add(this.constraints, this.xMin, this.xMax, this.yMin, this.yMax, this.zMin, this.zMax);
            this.add(this.pole, this.poleX, this.poleY, this.poleZ);
        }
    }
}
