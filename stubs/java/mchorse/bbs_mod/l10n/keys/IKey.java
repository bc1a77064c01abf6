// Stand-in for the BBS mod (IKey, a translatable text key): only raw text, nothing is translated.
package mchorse.bbs_mod.l10n.keys;

public interface IKey
{
    String get();

    static IKey raw(String text)
    {
        return () -> text;
    }
}
