// Stand-in for the BBS mod: a string setting value ("" by default).
package mchorse.bbs_mod.settings.values;

public class ValueString
{
    private String value = "";

    public String get()
    {
        return this.value;
    }

    public void set(String value)
    {
        this.value = value;
    }
}
