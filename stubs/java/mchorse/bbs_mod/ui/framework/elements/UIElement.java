// Stand-in for the BBS mod (UIElement, the base of every widget): a node of the UI tree with visibility and enabled state; nothing is laid out or drawn.
package mchorse.bbs_mod.ui.framework.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mchorse.bbs_mod.l10n.keys.IKey;

public class UIElement
{
    private final List<UIElement> children = new ArrayList<>();
    private UIElement parent;
    private boolean visible = true;
    private boolean enabled = true;

    public UIElement add(UIElement... elements)
    {
        for (UIElement element : elements)
        {
            this.children.add(element);
            element.parent = this;
        }

        return this;
    }

    /**
     * Inserts the element right after the given child; nothing happens when it is not a child.
     */
    public void addAfter(UIElement after, UIElement element)
    {
        int index = this.children.indexOf(after);

        if (index >= 0)
        {
            this.children.add(index + 1, element);
            element.parent = this;
        }
    }

    public void remove(UIElement element)
    {
        if (this.children.remove(element))
        {
            element.parent = null;
        }
    }

    public void removeAll()
    {
        for (UIElement child : this.children)
        {
            child.parent = null;
        }

        this.children.clear();
    }

    public UIElement getParent()
    {
        return this.parent;
    }

    public List<UIElement> getChildren()
    {
        return Collections.unmodifiableList(this.children);
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * Layout only, and the stand-in lays nothing out.
     */
    public UIElement marginTop(int margin)
    {
        return this;
    }

    public void resize()
    {
        for (UIElement child : this.children)
        {
            child.resize();
        }
    }

    /**
     * Tooltips only show on hover, which the stand-in has none of.
     */
    public UIElement tooltip(IKey tooltip)
    {
        return this;
    }
}
