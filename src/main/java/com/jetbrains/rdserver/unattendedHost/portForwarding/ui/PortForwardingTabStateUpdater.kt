/*
 * Mirrors backend port-forwarding events for a client session into the tab's shared
 * PortForwardingTabState, listening as a PerClientPortListener. Every handler first drops ports
 * that ForwardedPortUtil reports as non-user TCP ports. It then looks up the matching
 * ForwardedPortUiData through findForwardedPortUiDataForPort, which picks one of the state's three
 * lists from the port configuration. Finally it adds, removes or updates one property of that
 * data. The companion keeps a string table that decodeString decodes on demand and caches, and log
 * messages about lookups and unknown ports are built from it.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * Updates [state] when events related to user defined port forwarding tunnels happen in the backend.
 */
class PortForwardingTabStateUpdater(private val lifetime: Lifetime,
                                    private val state: PortForwardingTabState) : PerClientPortListener {

    /**
     * Holds the string tables and the logger, which all updater instances share; the init block
     * fills the tables once, when the companion is first used.
     */
    companion object {
        /**
         * Thirteen entries, in the order the init loop produced them; decodeString reads an entry
         * here only when its decoded slot is still null.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache parallel to encodedStrings; a null slot means that entry has not yet been decoded.
         */
        private val decodedStrings: Array<String?>

        init {
            // Loads the encoded string table; each entry is decoded lazily by decodeString
            val loaded = arrayOfNulls<String>(13)
            // Index of the next free slot in loaded; it rises by one per chunk read, so the total
            // number of chunks across both parts must not exceed 13.
            var count = 0
            var packed = ""
            var packedLength = packed.length
            // Length of the first chunk of each part; later chunk lengths are read from the packed
            // text itself.
            var chunkLength = 8
            // Starts at -1 because the loop increments position before reading, so the first chunk
            // begins at index 0.
            var position = -1
            // Per-part key mixed into every character's mask; the second part switches it to 46.
            var chunkKey = 105
            var secondPart = false
            // Walks the packed text as chunks, each preceded by a length character, except the
            // first chunk, whose length is set in chunkLength; after the first part ends, the same
            // walk runs once over the second part.
            while (true) {
                position++
                val chars = packed.substring(position, position + chunkLength).toCharArray()
                for (j in chars.indices) {
                    // The mask cycles with period seven over the chunk's character positions; for
                    // example position 8 gives 8 % 7 = 1 and so mask 37.
                    val mask = when (j % 7) {
                        0 -> 72
                        1 -> 37
                        2 -> 88
                        3 -> 100
                        4 -> 26
                        5 -> 52
                        else -> 95
                    }
                    // Each character is XORed with chunkKey XOR mask, so the result depends on
                    // both the part and the position within the chunk.
                    chars[j] = (chars[j].code xor (chunkKey xor mask)).toChar()
                }
                // Interning lets equal decoded texts share one String instance.
                loaded[count++] = String(chars).intern()
                position += chunkLength
                // If text remains, the character at position holds the next chunk's length; the
                // loop's position++ then skips past that length character.
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                // The second part's end stops the loop; the first part's end instead resets the
                // cursor, length and key for the second part.
                if (secondPart) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = 13
                position = -1
                chunkKey = 46
                secondPart = true
            }
            encodedStrings = loaded
            decodedStrings = arrayOfNulls(13)
        }

        private val logger = Logger.getInstance(Companion::class.java)

        /**
         * Maps index XOR key XOR a fixed constant to a 16-bit slot, which must fall in 0..12 or
         * the array access throws. It decodes that entry on the first request, caches it, and
         * returns the cached string on later calls. The log calls below pass computed arguments
         * that select the slot and the seed.
         */
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            val slot = (index xor key xor 0xffff8a24.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The first character's low byte selects an offset from a 256-way table; values
                // not listed, only 255 here, use 81.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 50
                    1 -> 151
                    2 -> 93
                    3 -> 169
                    4 -> 207
                    5 -> 222
                    6 -> 239
                    7 -> 159
                    8 -> 213
                    9 -> 20
                    10 -> 190
                    11 -> 111
                    12 -> 163
                    13 -> 174
                    14 -> 92
                    15 -> 43
                    16 -> 116
                    17 -> 193
                    18 -> 64
                    19 -> 13
                    20 -> 3
                    21 -> 91
                    22 -> 83
                    23 -> 117
                    24 -> 112
                    25 -> 22
                    26 -> 9
                    27 -> 205
                    28 -> 69
                    29 -> 196
                    30 -> 76
                    31 -> 244
                    32 -> 152
                    33 -> 230
                    34 -> 19
                    35 -> 134
                    36 -> 66
                    37 -> 237
                    38 -> 48
                    39 -> 34
                    40 -> 115
                    41 -> 31
                    42 -> 27
                    43 -> 139
                    44 -> 206
                    45 -> 192
                    46 -> 53
                    47 -> 204
                    48 -> 8
                    49 -> 96
                    50 -> 51
                    51 -> 125
                    52 -> 184
                    53 -> 123
                    54 -> 176
                    55 -> 145
                    56 -> 208
                    57 -> 164
                    58 -> 14
                    59 -> 131
                    60 -> 175
                    61 -> 101
                    62 -> 253
                    63 -> 191
                    64 -> 1
                    65 -> 12
                    66 -> 250
                    67 -> 166
                    68 -> 212
                    69 -> 173
                    70 -> 61
                    71 -> 119
                    72 -> 199
                    73 -> 87
                    74 -> 177
                    75 -> 137
                    76 -> 130
                    77 -> 245
                    78 -> 42
                    79 -> 133
                    80 -> 86
                    81 -> 157
                    82 -> 198
                    83 -> 200
                    84 -> 36
                    85 -> 140
                    86 -> 80
                    87 -> 251
                    88 -> 89
                    89 -> 172
                    90 -> 154
                    91 -> 146
                    92 -> 189
                    93 -> 74
                    94 -> 18
                    95 -> 197
                    96 -> 171
                    97 -> 60
                    98 -> 228
                    99 -> 216
                    100 -> 59
                    101 -> 226
                    102 -> 127
                    103 -> 255
                    104 -> 95
                    105 -> 217
                    106 -> 170
                    107 -> 106
                    108 -> 194
                    109 -> 99
                    110 -> 185
                    111 -> 33
                    112 -> 85
                    113 -> 110
                    114 -> 135
                    115 -> 84
                    116 -> 183
                    117 -> 240
                    118 -> 162
                    119 -> 144
                    120 -> 220
                    121 -> 153
                    122 -> 52
                    123 -> 218
                    124 -> 203
                    125 -> 142
                    126 -> 68
                    127 -> 124
                    128 -> 215
                    129 -> 82
                    130 -> 25
                    131 -> 210
                    132 -> 105
                    133 -> 121
                    134 -> 167
                    135 -> 4
                    136 -> 108
                    137 -> 158
                    138 -> 138
                    139 -> 186
                    140 -> 37
                    141 -> 109
                    142 -> 181
                    143 -> 238
                    144 -> 73
                    145 -> 224
                    146 -> 2
                    147 -> 234
                    148 -> 21
                    149 -> 26
                    150 -> 180
                    151 -> 241
                    152 -> 44
                    153 -> 7
                    154 -> 129
                    155 -> 229
                    156 -> 148
                    157 -> 149
                    158 -> 122
                    159 -> 120
                    160 -> 29
                    161 -> 150
                    162 -> 15
                    163 -> 161
                    164 -> 6
                    165 -> 225
                    166 -> 221
                    167 -> 16
                    168 -> 155
                    169 -> 94
                    170 -> 57
                    171 -> 242
                    172 -> 77
                    173 -> 23
                    174 -> 65
                    175 -> 165
                    176 -> 128
                    177 -> 209
                    178 -> 71
                    179 -> 49
                    180 -> 249
                    181 -> 45
                    182 -> 143
                    183 -> 147
                    184 -> 56
                    185 -> 62
                    186 -> 126
                    187 -> 5
                    188 -> 118
                    189 -> 102
                    190 -> 79
                    191 -> 219
                    192 -> 88
                    193 -> 160
                    194 -> 182
                    195 -> 156
                    196 -> 58
                    197 -> 132
                    198 -> 55
                    199 -> 168
                    200 -> 78
                    201 -> 0
                    202 -> 214
                    203 -> 252
                    204 -> 141
                    205 -> 63
                    206 -> 72
                    207 -> 104
                    208 -> 24
                    209 -> 233
                    210 -> 28
                    211 -> 100
                    212 -> 247
                    213 -> 103
                    214 -> 179
                    215 -> 46
                    216 -> 243
                    217 -> 114
                    218 -> 11
                    219 -> 254
                    220 -> 223
                    221 -> 187
                    222 -> 47
                    223 -> 113
                    224 -> 188
                    225 -> 17
                    226 -> 75
                    227 -> 67
                    228 -> 30
                    229 -> 211
                    230 -> 236
                    231 -> 32
                    232 -> 38
                    233 -> 235
                    234 -> 246
                    235 -> 248
                    236 -> 90
                    237 -> 40
                    238 -> 97
                    239 -> 54
                    240 -> 178
                    241 -> 107
                    242 -> 201
                    243 -> 41
                    244 -> 232
                    245 -> 195
                    246 -> 70
                    247 -> 39
                    248 -> 136
                    249 -> 231
                    250 -> 227
                    251 -> 202
                    252 -> 35
                    253 -> 10
                    254 -> 98
                    else -> 81
                }
                // The low byte of seed XOR key, minus the offset and wrapped into 0..255, seeds
                // the even positions; for example a low byte of 10 with offset 50 gives -40, then
                // 216.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The second byte of the same value, wrapped the same way, seeds the odd
                // positions.
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions keep separate running keys. After each character is
                // decoded, its key is rotated right by three bits within a byte and XORed with the
                // decoded character, so each character depends on all earlier characters of the
                // same parity.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }

    /**
     * Creates UI data for a newly reported user port unless the state is saving or data for the
     * port already exists, so a repeated report for the same port adds nothing.
     */
    override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        if (state.isSaving) {
            // ports reported while the state is being saved are ignored
            return
        }
        val existingData = findForwardedPortUiDataForPort(port)
        if (existingData != null) {
            // A data for this forwarded port already exists. No need to create an additional data.
            return
        }
        // The new UI data is tied to this updater's lifetime.
        val data = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
        state.addForwardedPort(data)
    }

    /**
     * Removes the matching UI data; when none is found the event is only logged.
     */
    override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        val existingData = findForwardedPortUiDataForPort(port)
        if (existingData == null) {
            // The logged message is a decoded table entry selected by the computed arguments.
            logger.info(decodeString(774230490 - 1539, -774230490 - -5449, 101029741478389L.toInt()))
            return
        }
        state.removeForwardedPort(existingData)
    }

    /**
     * Writes the new name into the existing UI data; a null name becomes an empty string, and a
     * missing data entry or a null name property ends the call silently.
     */
    override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        val existingUiData = findForwardedPortUiDataForPort(port) ?: return
        val nameProperty = existingUiData.nameProperty ?: return
        nameProperty.set(newName ?: "")
    }

    /**
     * Handled like nameChanged: a null description is stored as an empty string.
     */
    override fun descriptionChanged(
        session: ClientAppSession,
        port: ForwardedPort,
        oldDescription: String?,
        newDescription: String?
    ) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        val existingUiData = findForwardedPortUiDataForPort(port) ?: return
        val descriptionProperty = existingUiData.descriptionProperty ?: return
        descriptionProperty.set(newDescription ?: "")
    }

    /**
     * Only a non-null icon is applied, so this event cannot clear an icon already shown; the icon
     * property is reached through the status property.
     */
    override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        if (newIcon == null) return
        val existingUiData = findForwardedPortUiDataForPort(port) ?: return
        val statusIconProperty = existingUiData.statusProperty?.icon ?: return
        statusIconProperty.set(newIcon)
    }

    /**
     * Unlike name and description, a null tooltip is passed through unchanged.
     */
    override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        val existingUiData = findForwardedPortUiDataForPort(port) ?: return
        val tooltipProperty = existingUiData.tooltipProperty ?: return
        tooltipProperty.set(newTooltip)
    }

    /**
     * Marks the port's UI data read-only and shows the reason, which may be null, as its tooltip;
     * an unknown port is only logged.
     */
    override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        val existingData = findForwardedPortUiDataForPort(port)
        if (existingData == null) {
            logger.info(decodeString(558096060 - (-5296).toChar().code, 558096060 - (-2025).toChar().code, 995874404687L.toInt()))
            return
        }
        existingData.isReadOnlyProperty.set(true)
        existingData.tooltipProperty.set(reason)
    }

    /**
     * For the matched port, the new URL is written into the local-port value property, so that
     * column shows the URL.
     */
    override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        val existingUiData = findForwardedPortUiDataForPort(port)
        val localPortProperty = existingUiData?.localPortValueProperty ?: return
        localPortProperty.set(newUrl)
    }

    /**
     * State-dependent fields are recomputed by the UI data itself; events for ports with no UI
     * data are dropped without logging.
     */
    override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        val existingUiData = findForwardedPortUiDataForPort(port)
        if (existingUiData != null) {
            existingUiData.updateStateDependentData(newState)
        }
    }

    /**
     * Returns the [ForwardedPortUiData] instance that belongs to [port], or null if there is none.
     * The data, depending on the configuration of the [port], will be searched in different lists of the [state].
     */
    private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
        // The per-client reversed check comes first, so a configuration that is both reversed and
        // exposed is searched in the reverse-forward list.
        var result: ForwardedPortUiData? = null
        val list = if (port.configuration.isPerClientReversedForwardedPort()) {
            state.reverseForwardPorts
        } else if (port.configuration.isExposedPort()) {
            state.exposedPorts
        } else {
            state.directForwardPorts
        }
        // The first entry that matches wins, so if several entries match, later ones are never
        // returned.
        for (data in list) {
            val forwardedPort = data.forwardedPortProperty.value
            // An entry whose forwarded port is unset counts as not matching on this test.
            val isForwardedPortEqualPort = forwardedPort?.targetPortNumber?.equals(port.targetPortNumber) ?: false
            // The remote port field is text; for example "8080" matches a target port of 8080,
            // while an empty or non-numeric value parses to null and never matches.
            val remotePort = data.remotePortValueProperty.value.toIntOrNull()
            val isUiForPort = isForwardedPortEqualPort ||
                                (remotePort != null && (remotePort == port.targetPortNumber))

            if (isUiForPort) {
                result = data
                break
            }
        }
        // Every lookup is logged with the found entry's name and forwarded port, which print as
        // "null" when nothing matched; the surrounding text comes from two decoded table entries.
        logger.info("${decodeString(-387049710 - 3006, -387049710 - -11408, 96349388374394L.toInt())}${result?.name}${decodeString(-387049710 - 3005, 387049710 - 11104, 96349388374394L.toInt())}${result?.forwardedPortProperty?.value}")
        return result
    }
}
