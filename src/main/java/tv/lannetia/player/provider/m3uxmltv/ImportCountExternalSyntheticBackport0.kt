package tv.lannetia.player.provider.m3uxmltv
