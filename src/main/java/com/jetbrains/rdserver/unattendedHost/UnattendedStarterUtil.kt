/*
 * Prepares and starts an IDE host in unattended remote-development mode. premain decides whether
 * the new UI should be forced for this session, then turns unattended mode on. start applies
 * initial settings, parses the port and listen-address options, records the restart arguments,
 * initializes the unattended mode manager inside a telemetry span and prints the resulting direct
 * link. Literal strings are held encrypted: readStringTable fills encryptedStrings when the object
 * initializes, and decryptString decodes entries on demand into the decryptedStrings cache. start
 * reads the needsToStoreNewUiInStart flag that premain sets, so whether premain has run changes
 * what start does.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.getApplication
import com.intellij.util.Restarter
import com.jetbrains.codeWithMe.model.ReflectiveCall
import com.jetbrains.rdserver.ports.FixedPortValue
import com.jetbrains.rdserver.ports.PortSettings
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl

import io.opentelemetry.api.trace.StatusCode

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.util.concurrent.CancellationException

import kotlin.io.path.exists

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

object UnattendedStarterUtil {
  // Key offsets of the string cipher, indexed by the low byte of the first encrypted char
  private val stringOffsets = intArrayOf(
    215, 173, 246, 8, 135, 20, 138, 60, 150, 90,
    149, 178, 0, 221, 56, 200, 211, 105, 110, 177,
    70, 172, 122, 145, 106, 133, 244, 107, 2, 130,
    86, 97, 185, 62, 163, 223, 96, 128, 182, 197,
    190, 22, 27, 203, 127, 95, 52, 4, 65, 15,
    228, 54, 143, 189, 6, 137, 125, 237, 164, 236,
    39, 43, 232, 226, 220, 139, 21, 77, 28, 174,
    161, 219, 218, 225, 254, 41, 18, 12, 157, 29,
    187, 208, 16, 196, 234, 155, 24, 132, 202, 30,
    136, 213, 183, 146, 84, 49, 255, 247, 240, 210,
    46, 87, 170, 45, 36, 120, 9, 176, 50, 74,
    89, 19, 205, 76, 75, 233, 152, 88, 241, 72,
    169, 80, 250, 195, 124, 32, 98, 175, 153, 44,
    14, 158, 63, 104, 51, 114, 140, 64, 192, 100,
    10, 238, 181, 129, 141, 48, 199, 206, 61, 99,
    243, 144, 82, 85, 171, 165, 102, 222, 40, 216,
    168, 23, 134, 37, 159, 73, 212, 69, 245, 252,
    116, 78, 229, 186, 194, 67, 94, 179, 249, 83,
    253, 25, 66, 148, 17, 115, 126, 214, 111, 5,
    57, 35, 151, 230, 92, 242, 119, 11, 1, 113,
    53, 167, 68, 198, 201, 204, 117, 166, 47, 42,
    103, 26, 31, 239, 81, 112, 147, 188, 251, 123,
    71, 191, 131, 248, 154, 33, 109, 121, 3, 156,
    34, 227, 91, 209, 235, 55, 231, 93, 224, 38,
    101, 58, 108, 193, 162, 184, 13, 79, 160, 118,
    142, 217, 207, 59, 180, 7
  )
  /**
   * Filled once when the object initializes; every later decryptString call reads from this table.
   */
  private val encryptedStrings: Array<String?> = readStringTable()
  /**
   * Cache of decoded entries, the same size as the encrypted table, so any index decryptString
   * computes must fall below 32.
   */
  private val decryptedStrings = arrayOfNulls<String>(32)

  /**
   * Written by premain and read by start; when true, start runs startSecondStage on the EDT.
   */
  internal var needsToStoreNewUiInStart = false
  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  internal fun premain() {
    // Only the low 32 bits reach decryptString as the seed through toInt, while lookupMethod
    // receives the full long.
    val stringKey = 89913677498693L
    val forwardedPortData = UnattendedHostRemoteControlHandler.forwardedPortData()
    // the property lookup is resolved reflectively
    val propertyArguments = ReflectiveCall.packArguments(decryptString(-1462872270 + 16667, 1462872270 - 31976, stringKey.toInt()))
    val propertyReader = ReflectiveCall.lookupMethod(-3773940648053230570L, stringKey)
    // The reflective call's result is cast to a nullable String, so an unset property gives null
    // rather than failing.
    val propertyValue = try {
      propertyReader.invoke(null, *propertyArguments) as String?
    }
    catch (e: InvocationTargetException) {
      // Rethrows the exception the invoked method threw, so callers see the real failure instead
      // of the reflection wrapper.
      throw e.targetException
    }
    // Stays null when no explicit choice was parsed, which the branches below treat as "not
    // decided".
    var shouldEnableNewUi = UnattendedModeManagerImpl.toBooleanWithNumerics(propertyValue)

    // With forwarded port data and an explicit value, that value is only logged and kept
    // unchanged.
    if (forwardedPortData != null && shouldEnableNewUi != null) {
      logger.info(decryptString(-1462872270 + 16666, -1462872270 + 14635, stringKey.toInt()) + shouldEnableNewUi +
                  decryptString(-1462872270 + 16669, 1462872270 - 38465, stringKey.toInt()))
    }
    else {
      // Counts as the first unattended run when the entry under the config directory does not
      // exist yet.
      val isFirstTimeUnattended =
        !PathManager.getConfigDir().resolve(decryptString(-1462872270 + 16668, 1462872270 - 33697, stringKey.toInt())).exists()

      if (forwardedPortData == null) {
        // Without forwarded port data any parsed value is discarded and replaced by whether the
        // entry already exists.
        shouldEnableNewUi = !isFirstTimeUnattended
      }
      else if (isFirstTimeUnattended) {
        // With forwarded port data and no explicit value, a first run forces the new UI; on later
        // runs the value stays null and nothing is overridden.
        logger.info(decryptString(-1462872270 + 16662, -1462872270 + 21140, stringKey.toInt()))
        shouldEnableNewUi = true
      }
    }

    if (forwardedPortData == null) {
      needsToStoreNewUiInStart = shouldEnableNewUi == ExperimentalUI.isNewUI()
    }
    else if (shouldEnableNewUi != null && shouldEnableNewUi != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(shouldEnableNewUi)
      needsToStoreNewUiInStart = true
    }

    // Reached on every path, so unattended mode is enabled whatever the UI decision was.
    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  /**
   * Logs, then returns early when there is no forwarded port data. Otherwise it passes key/value
   * pairs to the same reflectively resolved method: the trust pair only when
   * shouldTrustAllProjects is set, then two pairs unconditionally. A failure is rethrown
   * unwrapped, so later settings are skipped.
   */
  private fun setupInitialConfiguration() {
    val stringKey = 124255564564971L
    val forwardedPortData = UnattendedHostRemoteControlHandler.forwardedPortData()
    logger.info(decryptString(-2134212810 - 42577, 2134212810 + 39165, stringKey.toInt()))
    if (forwardedPortData == null) return
    // each setting is applied through the same reflectively resolved method
    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      val trustArguments = ReflectiveCall.packArguments(
        decryptString(-2134212810 - 42578, -2134212810 - 40566, stringKey.toInt()),
        decryptString(-2134212810 - 42571, -2134212810 - 34771, stringKey.toInt())
      )
      val trustMethod = ReflectiveCall.lookupMethod(-8309211465311131696L, stringKey)
      try {
        trustMethod.invoke(null, *trustArguments)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    val firstArguments = ReflectiveCall.packArguments(
      decryptString(-2134212810 - 42572, -2134212810 - 39789, stringKey.toInt()),
      decryptString(-2134212810 - 42573, 2134212810 + 53322, stringKey.toInt())
    )
    val firstMethod = ReflectiveCall.lookupMethod(-8309211465311131696L, stringKey)
    try {
      firstMethod.invoke(null, *firstArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    val secondArguments = ReflectiveCall.packArguments(
      decryptString(-2134212810 - 42574, 2134212810 + 58081, stringKey.toInt()),
      decryptString(-2134212810 - 42567, 2134212810 + 52811, stringKey.toInt())
    )
    val secondMethod = ReflectiveCall.lookupMethod(-8309211465311131696L, stringKey)
    try {
      secondMethod.invoke(null, *secondArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * Parsing with stopAtNonOption set to true puts the first unrecognized token and everything
   * after it into line.args. The result holds what the two common options did not consume.
   */
  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()

    val options: Options = buildCommonRemoteModeCliOptions()
    val line = parser.parse(options, args.toTypedArray(), true)
    return line.args
  }

  /**
   * The forwarded-port path does extra setup before parsing and enables the custom option set, the
   * 'p' port and the 'l' address. Without that data only a 'p' value reaches the restart
   * arguments, and the host starts on defaultPort.
   */
  internal suspend fun start(
    defaultPort: PortSettings,
    args: List<String>,
    overrideOptionSet: Options? = null
  ) {
    val stringKey = 87235317390045L
    val forwardedPortData = UnattendedHostRemoteControlHandler.forwardedPortData()
    if (forwardedPortData != null) {
      if (getApplication().isHeadlessEnvironment) {
        IconManager.activate(null)
      }

      setupInitialConfiguration()
      CustomInstallPathHelper.checkPath()

      if (needsToStoreNewUiInStart) {
        // Runs on the EDT with any modality, so an open modal dialog does not delay the second
        // stage.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          startSecondStage()
        }
      }
    }

    val parser = DefaultParser()
    // An override option set is used only with forwarded port data. With an override,
    // stopAtNonOption is false, so unknown options make the parser throw instead of being passed
    // through.
    val options = if (forwardedPortData != null) overrideOptionSet ?: buildCommonRemoteModeCliOptions() else buildCommonRemoteModeCliOptions()
    val line: CommandLine = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)
    val portSettings = run {
      val stringPort = if (forwardedPortData != null) line.getOptionValue('p') else null
      if (stringPort != null) {
        // A non-numeric value fails here with NumberFormatException; a missing value falls back to
        // defaultPort.
        FixedPortValue(stringPort.toInt())
      }
      else {
        defaultPort
      }
    }

    // getByName may resolve a host name and throws UnknownHostException when it cannot.
    val hostInetAddress = if (forwardedPortData != null) line.getOptionValue('l')?.let { InetAddress.getByName(it) } else null

    // The restart arguments begin with one fixed entry and repeat the address and port as
    // flag/value pairs. The port pair is added even without forwarded port data.
    Restarter.setMainAppArgs(
      mutableListOf(decryptString(236581350 + 39391, -236581350 - 56011, stringKey.toInt())).apply {
        if (forwardedPortData != null) {
          line.getOptionValue('l')?.let { addAll(listOf(decryptString(236581350 + 39390, -236581350 - 43730, stringKey.toInt()), it)) }
        }
        line.getOptionValue('p')?.let { addAll(listOf(decryptString(236581350 + 39393, 236581350 + 60806, stringKey.toInt()), it)) }
      }
    )

    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decryptString(236581350 + 39392, -236581350 - 37490, stringKey.toInt()))
      .startSpan()
    try {
      span.makeCurrent().use {
        UnattendedModeManagerImpl.getInstance().initUnattendedMode(hostInetAddress, portSettings)
        // Throws NullPointerException if initialization produced no link; the catch below then
        // marks the span as failed.
        val directLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
        val message = decryptString(236581350 + 39389, 236581350 + 47686, stringKey.toInt()) + directLink
        // The link goes both to standard output and to the log.
        println(message)
        logger.info(decryptString(236581350 + 39388, -236581350 - 43413, stringKey.toInt()) + directLink)
      }
    }
    catch (e: CancellationException) {
      // Cancellation propagates without marking the span as an error; every other throwable sets
      // ERROR status, and the span ends in finally either way.
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }
  }

  /**
   * Returns a new Options on each call. It holds two options, each with an empty short name, a
   * long name, a description and exactly one argument.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val stringKey = 74790673440209L
    return Options().apply {
      addOption(
        Option.builder("").apply {
          longOpt(decryptString(-1887014790 - 58298, 1887014790 + 29740, stringKey.toInt()))
            .desc(decryptString(-1887014790 - 58295, 1887014790 + 44875, stringKey.toInt()))
            .hasArg()
            .argName(decryptString(-1887014790 - 58296, 1887014790 + 46495, stringKey.toInt()))
        }.build()
      )
      addOption(
        Option.builder("").apply {
          longOpt(decryptString(-1887014790 - 58293, 1887014790 + 51957, stringKey.toInt()))
            .desc(decryptString(-1887014790 - 58294, -1887014790 - 60860, stringKey.toInt()))
            .hasArg()
            .argName(decryptString(-1887014790 - 58291, 1887014790 + 59840, stringKey.toInt()))
        }.build()
      )
    }
  }

  // Splits the two encoded blobs into length-prefixed chunks and decodes each one
  private fun readStringTable(): Array<String?> {
    // Each chunk after the first takes its length from the char just before it. The first chunk's
    // length is fixed at 25 for the first blob and 4 for the second, and each blob has its own
    // key. The table holds 32 slots, so the two blobs together must yield at most 32 chunks.
    val table = arrayOfNulls<String>(32)
    var count = 0
    var blob = ""
    var length = blob.length
    var chunkLength = 25
    var position = -1
    var blobKey = 105
    var lastBlob = false
    while (true) {
      // Starting from -1, this increment skips the length char so that substring begins on the
      // chunk itself.
      position++
      table[count++] = decodeChunk(blob.substring(position, position + chunkLength), blobKey)
      position += chunkLength
      if (position < length) {
        chunkLength = blob[position].code
        continue
      }
      // After the first blob ends, the loop switches once to the second blob and stops when that
      // one ends too.
      if (lastBlob) break
      lastBlob = true
      blob = ""
      length = blob.length
      chunkLength = 4
      position = -1
      blobKey = 13
    }
    return table
  }

  private fun decodeChunk(chunk: String, blobKey: Int): String {
    val chars = chunk.toCharArray()
    var index = 0
    do {
      // The mask cycles through seven constants by index, so chars 0 and 7 share a mask, and each
      // is combined with the per-blob key.
      val mask = when (index % 7) {
        0 -> 109
        1 -> 67
        2 -> 90
        3 -> 102
        4 -> 24
        5 -> 62
        else -> 120
      }
      chars[index] = (chars[index].code xor (blobKey xor mask)).toChar()
      index++
    }
    while (index < chars.size)
    // Interned so that every decoded entry shares one canonical String instance.
    return String(chars).intern()
  }

  // Decrypts a table entry once and caches it; even and odd chars use separate rolling keys
  private fun decryptString(id: Int, salt: Int, seed: Int): String {
    // Masking keeps 16 bits, but only results below 32 address a real table slot.
    val index = (id xor seed xor 0x5108) and 0xffff
    if (decryptedStrings[index] == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first encrypted char picks the offset that is subtracted from both
      // starting keys.
      val offset = stringOffsets[chars[0].code and 0xff]
      val mixed = salt xor seed
      // Wraps into 0..255; for example, a low byte of 10 and an offset of 30 give -20, which
      // becomes 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits and is then mixed with the decoded char. For
          // a key of 1, (1 ushr 3) or (1 shl 5) gives 32 before the xor, so each char depends on
          // the earlier same-parity chars.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Cached after the first call, so later calls with the same index return the stored String
      // without decoding again.
      decryptedStrings[index] = String(chars).intern()
    }
    return decryptedStrings[index]!!
  }

}
