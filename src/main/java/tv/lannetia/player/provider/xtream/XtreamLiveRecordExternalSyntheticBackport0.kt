package tv.lannetia.player.provider.xtream

/* synthetic */ class XtreamLiveRecordExternalSyntheticBackport0 {
}
