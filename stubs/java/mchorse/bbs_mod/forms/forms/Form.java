// Stand-in for the BBS mod: the base of all forms (a plain class here).
package mchorse.bbs_mod.forms.forms;

public class Form
{
}
