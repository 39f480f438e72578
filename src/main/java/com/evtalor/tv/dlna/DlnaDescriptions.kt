/*
 * Builds, as plain strings, the UPnP MediaRenderer device description and the XML service
 * descriptions for AVTransport, RenderingControl and ConnectionManager. device lists the three
 * services from one table, which also fixes each service's description, control and event URL
 * paths. Each SCPD method passes lists of action and state-variable fragments to scpd, which wraps
 * them in one document. Every action argument refers to a state variable by name, so each
 * argument's third word needs a matching variable in the same service's list.
 */
package com.evtalor.tv.dlna

/**
 * The device description and the service descriptions (SCPD) that UpnpHttpServer serves. Actions
 * list the arguments DlnaRenderer reads and answers; each argument names its state variable.
 */
object DlnaDescriptions {
    /**
     * Expands through action into an input argument InstanceID tied to A_ARG_TYPE_InstanceID;
     * AVTransport and RenderingControl actions take it first, and ConnectionManager actions do not
     * take it.
     */
    private const val INSTANCE = "in InstanceID A_ARG_TYPE_InstanceID"
    /**
     * Pairs of service type and URL path segment; for example, RenderingControl is described at
     * /service/renderingcontrol.xml, controlled at /control/renderingcontrol and evented at
     * /event/renderingcontrol.
     */
    private val services = listOf(
        "AVTransport" to "avtransport",
        "RenderingControl" to "renderingcontrol",
        "ConnectionManager" to "connectionmanager",
    )

    /**
     * Only name goes through escapeXml; uuid and baseUrl are inserted as given, and uuid gets the
     * uuid: prefix in UDN.
     */
    fun device(name: String, uuid: String, baseUrl: String): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">")
        append("<specVersion><major>1</major><minor>0</minor></specVersion><URLBase>$baseUrl</URLBase><device>")
        // Takes the device type from SsdpServer.MEDIA_RENDERER, so changing that constant changes
        // this document too.
        append("<deviceType>${SsdpServer.MEDIA_RENDERER}</deviceType>")
        append("<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>")
        append("<friendlyName>${DlnaProtocol.escapeXml(name)}</friendlyName>")
        append("<manufacturer>EvtaLor</manufacturer><modelName>EvtaLor TV</modelName>")
        append("<UDN>uuid:$uuid</UDN><serviceList>")
        // Each pair yields a serviceType and a serviceId with the same name and version 1, e.g.
        // urn:schemas-upnp-org:service:AVTransport:1 and urn:upnp-org:serviceId:AVTransport.
        services.forEach { (type, path) ->
            append("<service><serviceType>urn:schemas-upnp-org:service:$type:1</serviceType>")
            append("<serviceId>urn:upnp-org:serviceId:$type</serviceId>")
            append("<SCPDURL>/service/$path.xml</SCPDURL><controlURL>/control/$path</controlURL>")
            append("<eventSubURL>/event/$path</eventSubURL></service>")
        }
        // Closes device and root; the document carries no icon list or presentation URL.
        append("</serviceList></device></root>")
    }

    /**
     * State variables with an allowedValueList restrict their values: play speed is only 1, play
     * mode only NORMAL, seek units only REL_TIME and ABS_TIME, and the recording variables are
     * NOT_IMPLEMENTED. LastChange is the only evented variable in this service.
     */
    fun avTransportScpd(): String = scpd(
        listOf(
            action("SetAVTransportURI", INSTANCE, "in CurrentURI AVTransportURI", "in CurrentURIMetaData AVTransportURIMetaData"),
            action("SetNextAVTransportURI", INSTANCE, "in NextURI NextAVTransportURI", "in NextURIMetaData NextAVTransportURIMetaData"),
            action("GetMediaInfo", INSTANCE, "out NrTracks NumberOfTracks", "out MediaDuration CurrentMediaDuration",
                "out CurrentURI AVTransportURI", "out CurrentURIMetaData AVTransportURIMetaData",
                "out NextURI NextAVTransportURI", "out NextURIMetaData NextAVTransportURIMetaData",
                "out PlayMedium PlaybackStorageMedium", "out RecordMedium RecordStorageMedium",
                "out WriteStatus RecordMediumWriteStatus"),
            action("GetTransportInfo", INSTANCE, "out CurrentTransportState TransportState",
                "out CurrentTransportStatus TransportStatus", "out CurrentSpeed TransportPlaySpeed"),
            action("GetPositionInfo", INSTANCE, "out Track CurrentTrack", "out TrackDuration CurrentTrackDuration",
                "out TrackMetaData CurrentTrackMetaData", "out TrackURI CurrentTrackURI",
                "out RelTime RelativeTimePosition", "out AbsTime AbsoluteTimePosition",
                "out RelCount RelativeCounterPosition", "out AbsCount AbsoluteCounterPosition"),
            action("GetDeviceCapabilities", INSTANCE, "out PlayMedia PossiblePlaybackStorageMedia",
                "out RecMedia PossibleRecordStorageMedia", "out RecQualityModes PossibleRecordQualityModes"),
            action("GetTransportSettings", INSTANCE, "out PlayMode CurrentPlayMode", "out RecQualityMode CurrentRecordQualityMode"),
            action("Stop", INSTANCE),
            action("Play", INSTANCE, "in Speed TransportPlaySpeed"),
            action("Pause", INSTANCE),
            action("Seek", INSTANCE, "in Unit A_ARG_TYPE_SeekMode", "in Target A_ARG_TYPE_SeekTarget"),
            action("GetCurrentTransportActions", INSTANCE, "out Actions CurrentTransportActions"),
        ),
        listOf(
            variable("TransportState", allowed = listOf(DlnaPlayer.STOPPED, DlnaPlayer.PLAYING, DlnaPlayer.PAUSED, DlnaPlayer.TRANSITIONING, DlnaPlayer.NO_MEDIA)),
            variable("TransportStatus", allowed = listOf("OK", "ERROR_OCCURRED")),
            variable("PlaybackStorageMedium", allowed = listOf("NETWORK")),
            variable("RecordStorageMedium", allowed = listOf("NOT_IMPLEMENTED")),
            variable("PossiblePlaybackStorageMedia"),
            variable("PossibleRecordStorageMedia"),
            variable("CurrentPlayMode", allowed = listOf("NORMAL")),
            variable("TransportPlaySpeed", allowed = listOf("1")),
            variable("RecordMediumWriteStatus", allowed = listOf("NOT_IMPLEMENTED")),
            variable("CurrentRecordQualityMode", allowed = listOf("NOT_IMPLEMENTED")),
            variable("PossibleRecordQualityModes"),
            variable("NumberOfTracks", "ui4"),
            variable("CurrentTrack", "ui4"),
            variable("CurrentTrackDuration"),
            variable("CurrentMediaDuration"),
            variable("CurrentTrackMetaData"),
            variable("CurrentTrackURI"),
            variable("AVTransportURI"),
            variable("AVTransportURIMetaData"),
            variable("NextAVTransportURI"),
            variable("NextAVTransportURIMetaData"),
            variable("RelativeTimePosition"),
            variable("AbsoluteTimePosition"),
            variable("RelativeCounterPosition", "i4"),
            variable("AbsoluteCounterPosition", "i4"),
            variable("CurrentTransportActions"),
            variable("LastChange", evented = true),
            variable("A_ARG_TYPE_SeekMode", allowed = listOf("REL_TIME", "ABS_TIME")),
            variable("A_ARG_TYPE_SeekTarget"),
            variable("A_ARG_TYPE_InstanceID", "ui4"),
        )
    )

    /**
     * Volume is a ui2 limited to 0..100 in steps of 1, the channel can only be Master and the only
     * preset is FactoryDefaults; LastChange is evented.
     */
    fun renderingControlScpd(): String = scpd(
        listOf(
            action("ListPresets", INSTANCE, "out CurrentPresetNameList PresetNameList"),
            action("SelectPreset", INSTANCE, "in PresetName A_ARG_TYPE_PresetName"),
            action("GetMute", INSTANCE, "in Channel A_ARG_TYPE_Channel", "out CurrentMute Mute"),
            action("SetMute", INSTANCE, "in Channel A_ARG_TYPE_Channel", "in DesiredMute Mute"),
            action("GetVolume", INSTANCE, "in Channel A_ARG_TYPE_Channel", "out CurrentVolume Volume"),
            action("SetVolume", INSTANCE, "in Channel A_ARG_TYPE_Channel", "in DesiredVolume Volume"),
        ),
        listOf(
            variable("PresetNameList"),
            variable("Mute", "boolean"),
            variable("Volume", "ui2", range = "<minimum>0</minimum><maximum>100</maximum><step>1</step>"),
            variable("LastChange", evented = true),
            variable("A_ARG_TYPE_Channel", allowed = listOf("Master")),
            variable("A_ARG_TYPE_InstanceID", "ui4"),
            variable("A_ARG_TYPE_PresetName", allowed = listOf("FactoryDefaults")),
        )
    )

    /**
     * ConnectionManager actions take no InstanceID argument; its three protocol-info and
     * connection-id variables are evented, and the A_ARG_TYPE variables are not.
     */
    fun connectionManagerScpd(): String = scpd(
        listOf(
            action("GetProtocolInfo", "out Source SourceProtocolInfo", "out Sink SinkProtocolInfo"),
            action("GetCurrentConnectionIDs", "out ConnectionIDs CurrentConnectionIDs"),
            action("GetCurrentConnectionInfo", "in ConnectionID A_ARG_TYPE_ConnectionID",
                "out RcsID A_ARG_TYPE_RcsID", "out AVTransportID A_ARG_TYPE_AVTransportID",
                "out ProtocolInfo A_ARG_TYPE_ProtocolInfo", "out PeerConnectionManager A_ARG_TYPE_ConnectionManager",
                "out PeerConnectionID A_ARG_TYPE_ConnectionID", "out Direction A_ARG_TYPE_Direction",
                "out Status A_ARG_TYPE_ConnectionStatus"),
        ),
        listOf(
            variable("SourceProtocolInfo", evented = true),
            variable("SinkProtocolInfo", evented = true),
            variable("CurrentConnectionIDs", evented = true),
            variable("A_ARG_TYPE_ConnectionStatus", allowed = listOf("OK", "ContentFormatMismatch", "InsufficientBandwidth", "UnreliableChannel", "Unknown")),
            variable("A_ARG_TYPE_ConnectionManager"),
            variable("A_ARG_TYPE_Direction", allowed = listOf("Input", "Output")),
            variable("A_ARG_TYPE_ProtocolInfo"),
            variable("A_ARG_TYPE_ConnectionID", "i4"),
            variable("A_ARG_TYPE_AVTransportID", "i4"),
            variable("A_ARG_TYPE_RcsID", "i4"),
        )
    )

    /**
     * Joins the fragments with no separator, so each list's order is the order in the document;
     * the actions come before the state table.
     */
    private fun scpd(actions: List<String>, variables: List<String>) =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">" +
            "<specVersion><major>1</major><minor>0</minor></specVersion>" +
            "<actionList>${actions.joinToString("")}</actionList>" +
            "<serviceStateTable>${variables.joinToString("")}</serviceStateTable></scpd>"

    /**
     * Each argument is "direction name relatedStateVariable".
     */
    private fun action(name: String, vararg arguments: String) = buildString {
        append("<action><name>$name</name><argumentList>")
        // Splits each argument on single spaces and destructures the first three parts, in the
        // order direction, name, state variable. For example, "out CurrentMute Mute" becomes
        // argument CurrentMute, direction out, related variable Mute. A string with fewer than
        // three parts throws, and extra parts are ignored.
        arguments.map { it.split(' ') }.forEach { (direction, argument, variable) ->
            append("<argument><name>$argument</name><direction>$direction</direction>")
            append("<relatedStateVariable>$variable</relatedStateVariable></argument>")
        }
        // The argumentList element is written even when no argument is given.
        append("</argumentList></action>")
    }

    /**
     * The defaults give a non-evented string variable with no value restrictions.
     */
    private fun variable(
        name: String,
        type: String = "string",
        evented: Boolean = false,
        allowed: List<String> = emptyList(),
        range: String = "",
    ) = buildString {
        // sendEvents is yes only for variables created with evented = true.
        append("<stateVariable sendEvents=\"${if (evented) "yes" else "no"}\"><name>$name</name><dataType>$type</dataType>")
        // Each allowed value becomes one allowedValue element, in list order.
        if (allowed.isNotEmpty()) append("<allowedValueList>${allowed.joinToString("") { "<allowedValue>$it</allowedValue>" }}</allowedValueList>")
        // range is raw XML inserted unescaped inside allowedValueRange, as with Volume's minimum,
        // maximum and step.
        if (range.isNotEmpty()) append("<allowedValueRange>$range</allowedValueRange>")
        append("</stateVariable>")
    }
}
