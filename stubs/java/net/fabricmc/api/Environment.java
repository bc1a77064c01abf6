// Stand-in for the Fabric loader (the side marker annotation): kept in the class file, not enforced here.
package net.fabricmc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Environment
{
    EnvType value();
}
