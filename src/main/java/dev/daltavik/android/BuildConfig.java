package dev.daltavik.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.daltavik.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1-bringup";
  // Git provenance baked into the APK.
  public static final String NX_COMMIT = "bfc32425f3d2";
  public static final String NX_BRANCH = "pokopia-release";
  public static final String NX_DIRTY = "";
  public static final boolean NX_LIVE = false;
  public static final boolean NX_PLAY = false;
  public static final boolean NX_LSFG = true;
  public static final String NX_PACK_ENGINE = "native";
  public static final String NX_DMSH_CHAIN = "eda8d97a233b";
  public static final String NX_DMSH_VK_CHAIN = "31b81e5c07ac";
  public static final String NX_DMSH_VK_ABI = "674db0a4ff79";
  public static final String NX_XLATE_SOURCE = "0f31637014ce4725";
  public static final String NX_REWRITER = "patch_nso.py nso.py nso_code.py nso_asm.py nso_match.py sdk_patches.py ue_cvar.py ue_malloc.py ue_region.py loader_census.py";
  /** The title profiles, one tab-separated line per title. */
  public static final String NX_PROFILES = "040074A01BF12000\tDonkey Kong Bananza\t22852\t5dd843bed8d1\t458752 main=e25c90c1c136638885659fd55bf8a03b sdk=18265daea2105b31f25346adfbbd09b5\trequired|ram_gib|10|Memory: the game keeps 6-8 GB in use while playing, which a phone with less than about 12 GB cannot give it;degraded|ram_gib|14|Memory: tested on a 16 GB phone only, with less, Android may stop the game when memory runs short;required|feature.geometryShader|1|Geometry shaders: the terrain is drawn with them, without them those draws are skipped;required|feature.shaderStorageImageWriteWithoutFormat|1|Storage image writes without a format: most of the game's compute and effect shaders use them;required|feature.shaderStorageImageReadWithoutFormat|1|Storage image reads without a format: some of the game's shaders use them;required|feature.shaderDrawParameters|1|Shader draw parameters: every vertex shader of the game reads them;degraded|feature.bufferDeviceAddress|1|Buffer device addresses: two of the game's shaders read memory through them;degraded|feature.shaderInt64|1|64-bit integers in shaders: two of the game's shaders use them;required|feature.textureCompressionBC|1|BC compressed textures: the game's textures are sampled as they are, never decoded on the CPU;required|feature.textureCompressionASTC_LDR|1|ASTC compressed textures: the game's textures are sampled as they are, never decoded on the CPU;required|limit.maxComputeSharedMemorySize|11904|Compute shared memory: the game's largest compute shader takes 11,904 bytes\tplayable\t\t\twindow\tSystem/RegionLangMask.txt|4|main\tsegment\t\n0400C3F00006E000\tMario Kart World\t11604\ta2e9850bf2ce\t0 @1.8.0 main=d00e4f399e411d0613aa8d26b1c02fef subsdk0=746302f49f095cfca3d2188423c2bd77 subsdk1=8dec9c0b1bed821364e77b10a07b9a28 sdk=7a68b13d88183767fb9c7babffe89f3d\trequired|ram_gib|14|Memory: the game needs more than 8 GB, even a 16 GB phone runs short today;degraded|limit.maxComputeSharedMemorySize|49152|Compute shared memory: 168 of the game's compute shaders take 48 KiB, more than this GPU's limit, and what that leaves out is not measured yet;required|feature.textureCompressionBC|1|BC compressed textures: the game's textures are sampled as they are, never decoded on the CPU;required|feature.textureCompressionASTC_LDR|1|ASTC compressed textures: the game's textures are sampled as they are, never decoded on the CPU;degraded|sparse.residencyImages|1|Sparse residency images: without them the large texture arrays are dense images that start at a coarser level (lower detail near the camera, more memory);degraded|sparse.format.bc6h|1|Sparse BC6H textures: the large BC6H texture arrays start at a coarser level (lower detail near the camera);degraded|sparse.format.astc8x8|1|Sparse ASTC 8x8 textures: the large ASTC texture arrays start at a coarser level (lower detail near the camera)\tbring-up\t\t\tscale:1920x1080=0/handheld,1280x720=2/handheld\t\tsubmission\t\n0400A3A01EE4C000\tPokemon Pokopia\t131426\tc456869c588b\t655360 main=76a489f3bd3642fa5e18bd83d32c98ba subsdk0=9646a69cb1024ba919fddaa4265e6bc5 sdk=cc7da00d672399efe7958790d17fae39\t\t\t\t\twindow\t\tsubmission\t";
}
