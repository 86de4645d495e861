package tv.lannetia.player.domain.source
