package tv.lannetia.player.provider.xtream

/* synthetic */ class XtreamProgrammeRecordExternalSyntheticBackport0 {
}
