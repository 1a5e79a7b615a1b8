/* Stand-in for Minecraft's resource manager (class_3300): a resource looked up by its id. */
package net.minecraft;

import java.net.URL;
import java.util.Optional;

public interface class_3300 {
	Optional<URL> method_14486(class_2960 id);
}
