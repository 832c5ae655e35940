/*
 * Catalogues the commands known to this code, each tied to a vendor and a 16-bit command id, and
 * resolves a received vendor and id back to a constant. The id fits the two bytes that Gaia.frame
 * writes for a command, and lookup needs both values because one id can belong to two vendors.
 * Unknown pairs give null, so callers must handle commands outside this table.
 */
package com.motorola.loop.bluetooth.gaia;

public enum KnownCommand {
    /**
     * 128 is 0x0080; the remaining ids group by high byte: 0x01 for configuration, 0x02 for
     * control, 0x03 for status, 0x05 for authentication and features, 0x06 for storage, files and
     * DFU, 0x07 for debug and 0x40 for notifications.
     */
    IntentGet(KnownVendor.CSR, 128),
    /**
     * For each Set/Get pair of the same name the Get id is the Set id plus 0x80, e.g.
     * SetRawConfiguration 256 (0x100) and GetRawConfiguration 384 (0x180).
     */
    SetRawConfiguration(KnownVendor.CSR, 256),
    GetRawConfiguration(KnownVendor.CSR, 384),
    SetLedConfiguration(KnownVendor.CSR, 257),
    GetLedConfiguration(KnownVendor.CSR, 385),
    SetToneConfiguration(KnownVendor.CSR, 258),
    GetToneConfiguration(KnownVendor.CSR, 386),
    SetDefaultVolume(KnownVendor.CSR, 259),
    GetDefaultVolume(KnownVendor.CSR, 387),
    FactoryDefaultReset(KnownVendor.CSR, 260),
    GetConfigurationId(KnownVendor.CSR, 388),
    SetVibratorConfiguration(KnownVendor.CSR, 261),
    GetVibratorConfiguration(KnownVendor.CSR, 389),
    SetVoicePromptConfiguration(KnownVendor.CSR, 262),
    GetVoicePromptConfiguration(KnownVendor.CSR, 390),
    SetFeatureConfiguration(KnownVendor.CSR, 263),
    GetFeatureConfiguration(KnownVendor.CSR, 391),
    SetUserEventConfiguration(KnownVendor.CSR, 264),
    GetUserEventConfiguration(KnownVendor.CSR, 392),
    SetTimerConfiguration(KnownVendor.CSR, 265),
    GetTimerConfiguration(KnownVendor.CSR, 393),
    SetAudioGainConfiguration(KnownVendor.CSR, 266),
    GetAudioGainConfiguration(KnownVendor.CSR, 394),
    SetHfpConfiguration(KnownVendor.CSR, 267),
    GetHfpConfiguration(KnownVendor.CSR, 395),
    SetPowerConfiguration(KnownVendor.CSR, 268),
    GetPowerConfiguration(KnownVendor.CSR, 396),
    SetUserToneConfiguration(KnownVendor.CSR, 270),
    GetUserToneConfiguration(KnownVendor.CSR, 398),
    SetDeviceName(KnownVendor.CSR, 271),
    GetDeviceName(KnownVendor.CSR, 399),
    SetWlanCredentials(KnownVendor.CSR, 272),
    GetWlanCredentials(KnownVendor.CSR, 400),
    /**
     * 416 is 0x1A0, so this read sits in the configuration range with no Set partner.
     */
    GetMountedPartitions(KnownVendor.CSR, 416),
    ChangeVolume(KnownVendor.CSR, 513),
    DeviceReset(KnownVendor.CSR, 514),
    /**
     * 642 is 0x282, which is DeviceReset's 514 (0x202) plus 0x80, though the names do not pair.
     */
    GetBootMode(KnownVendor.CSR, 642),
    PowerOff(KnownVendor.CSR, 516),
    SetVolumeOrientation(KnownVendor.CSR, 517),
    GetVolumeOrientation(KnownVendor.CSR, 645),
    SetVibratorControl(KnownVendor.CSR, 518),
    GetVibratorControl(KnownVendor.CSR, 646),
    SetLedControl(KnownVendor.CSR, 519),
    GetLedControl(KnownVendor.CSR, 647),
    FmControl(KnownVendor.CSR, 520),
    PlayTone(KnownVendor.CSR, 521),
    SetVoicePromptControl(KnownVendor.CSR, 522),
    GetVoicePromptControl(KnownVendor.CSR, 650),
    ChangeAudioPromptLanguage(KnownVendor.CSR, 523),
    SetSpeechRecognitionControl(KnownVendor.CSR, 524),
    GetSpeechRecognitionControl(KnownVendor.CSR, 652),
    AlertLeds(KnownVendor.CSR, 525),
    AlertTone(KnownVendor.CSR, 526),
    AlertEvent(KnownVendor.CSR, 528),
    AlertVoice(KnownVendor.CSR, 529),
    SetAudioPromptLanguage(KnownVendor.CSR, 530),
    GetAudioPromptLanguage(KnownVendor.CSR, 658),
    StartSpeechRecognition(KnownVendor.CSR, 531),
    SetEqControl(KnownVendor.CSR, 532),
    GetEqControl(KnownVendor.CSR, 660),
    SetBassBoostControl(KnownVendor.CSR, 533),
    GetBassBoostControl(KnownVendor.CSR, 661),
    Set_3DEnhancementControl(KnownVendor.CSR, 534),
    Get_3DEnhancementControl(KnownVendor.CSR, 662),
    SwitchEqControl(KnownVendor.CSR, 535),
    ToggleBassBoostControl(KnownVendor.CSR, 536),
    Toggle_3DEnhancementControl(KnownVendor.CSR, 537),
    DisplayControl(KnownVendor.CSR, 540),
    SetTwsAudioRouting(KnownVendor.CSR, 548),
    GetTwsAudioRouting(KnownVendor.CSR, 676),
    SetTwsVolume(KnownVendor.CSR, 549),
    GetTwsVolume(KnownVendor.CSR, 677),
    SetCodec(KnownVendor.CSR, 576),
    GetCodec(KnownVendor.CSR, 704),
    /**
     * GetApiVersion through GetPioState take consecutive ids from 0x300 to 0x306, skipping 0x305.
     */
    GetApiVersion(KnownVendor.CSR, 768),
    GetCurrentRssi(KnownVendor.CSR, 769),
    GetCurrentBatteryLevel(KnownVendor.CSR, 770),
    GetModuleId(KnownVendor.CSR, 771),
    GetApplicationVersion(KnownVendor.CSR, 772),
    GetPioState(KnownVendor.CSR, 774),
    GetAuthBitmaps(KnownVendor.CSR, 1408),
    AuthenticateRequest(KnownVendor.CSR, 1281),
    AuthenticateResponse(KnownVendor.CSR, 1282),
    SetFeature(KnownVendor.CSR, 1283),
    GetFeature(KnownVendor.CSR, 1411),
    SetSessionEnable(KnownVendor.CSR, 1284),
    GetSessionEnable(KnownVendor.CSR, 1412),
    GetStoragePartitionStatus(KnownVendor.CSR, 1552),
    OpenStoragePartition(KnownVendor.CSR, 1553),
    WriteStoragePartition(KnownVendor.CSR, 1557),
    CloseStoragePartition(KnownVendor.CSR, 1560),
    MountStoragePartition(KnownVendor.CSR, 1562),
    GetFileStatus(KnownVendor.CSR, 1568),
    OpenFile(KnownVendor.CSR, 1569),
    ReadFile(KnownVendor.CSR, 1572),
    CloseFile(KnownVendor.CSR, 1576),
    DfuRequest(KnownVendor.CSR, 1584),
    DfuBegin(KnownVendor.CSR, 1585),
    DfuWrite(KnownVendor.CSR, 1586),
    DfuCommit(KnownVendor.CSR, 1587),
    NoOperation(KnownVendor.CSR, 1792),
    GetDebugFlags(KnownVendor.CSR, 1793),
    SetDebugFlags(KnownVendor.CSR, 1794),
    RetrievePsKey(KnownVendor.CSR, 1808),
    RetrieveFullPsKey(KnownVendor.CSR, 1809),
    StorePsKey(KnownVendor.CSR, 1810),
    FloodPs(KnownVendor.CSR, 1811),
    SendDebugMessage(KnownVendor.CSR, 1824),
    SendApplicationMessage(KnownVendor.CSR, 1825),
    GetMemorySlots(KnownVendor.CSR, 1840),
    GetDebugVariable(KnownVendor.CSR, 1856),
    SetDebugVariable(KnownVendor.CSR, 1857),
    DeletePdl(KnownVendor.CSR, 1872),
    /**
     * One of two Motorola-vendor commands; 2097 is 0x831.
     */
    MotpBegin(KnownVendor.Motorola, 2097),
    /**
     * RegisterNotification 0x4001 and GetNotification 0x4081 follow the same plus-0x80 rule;
     * CancelNotification is 0x4002.
     */
    RegisterNotification(KnownVendor.CSR, 16385),
    GetNotification(KnownVendor.CSR, 16513),
    CancelNotification(KnownVendor.CSR, 16386),
    EventNotification(KnownVendor.CSR, 16387),
    /**
     * Shares id 16387 (0x4003) with EventNotification; only the vendor tells them apart, which is
     * why valueOf matches both fields.
     */
    MotoEventNotification(KnownVendor.Motorola, 16387);

    /**
     * Command id without the vendor; it is not unique on its own.
     */
    public final int id;
    public final KnownVendor vendor;

    KnownCommand(final KnownVendor vendor, final int id) {
        this.vendor = vendor;
        this.id = id;
    }

    /**
     * Linear scan over every constant; returns null for an unlisted pair, including any id asked
     * with KnownVendor.None, which no constant uses, and for a null vendor, since no constant's
     * vendor is null.
     */
    public static KnownCommand valueOf(final KnownVendor vendor, final int commandId) {
        for (final KnownCommand cmd : KnownCommand.values()) {
            if (cmd.vendor == vendor && cmd.id == commandId) {
                return cmd;
            }
        }
        return null;
    }
}
