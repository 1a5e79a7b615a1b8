/*
 * Lets other code call method_62904 on class_757, passing a class_2960.
 */
package com.zalralio.mixin;

import net.minecraft.class_2960;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_757.class)
public interface GameRendererAccessor {
	@Invoker("method_62904")
	void zalralio$setPostProcessor(class_2960 identifier);
}
