package tv.lannetia.player
