/* Stand-in for Iris's API: a shader pack is in use while the setting iris.shaderPack is true. */
package net.irisshaders.iris.api.v0;

public final class IrisApi {
	private static final IrisApi INSTANCE = new IrisApi();

	public static IrisApi getInstance() {
		return INSTANCE;
	}

	public boolean isShaderPackInUse() {
		return Boolean.getBoolean("iris.shaderPack");
	}
}
