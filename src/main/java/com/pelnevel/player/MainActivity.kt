package com.pelnevel.player

import android.os.Bundle
import android.view.View
import com.pelnevel.player.databinding.ActivityMainBinding

/** 主界面：底部三个页签（搜索 / 本地 / 歌单）切换三页，底部上方是迷你播放条。 */
class MainActivity : BaseActivity() {

    lateinit var b: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tabSearch.setOnClickListener { showPage(0) }
        b.tabLocal.setOnClickListener { showPage(1) }
        b.tabPlaylist.setOnClickListener { showPage(2) }
        showPage(0)
    }

    /** 0=搜索 1=本地 2=歌单：只显示这一页，并把它的页签标成主题色。 */
    private fun showPage(page: Int) {
        val pages = listOf(b.pageSearch, b.pageLocal, b.pagePlaylist)
        val tabs = listOf(b.tabSearchIcon to b.tabSearchLabel, b.tabLocalIcon to b.tabLocalLabel,
            b.tabPlaylistIcon to b.tabPlaylistLabel)
        pages.forEachIndexed { i, v -> v.visibility = if (i == page) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { i, (icon, label) ->
            val color = themeColor(if (i == page) com.google.android.material.R.attr.colorPrimary
                else com.google.android.material.R.attr.colorOnSurfaceVariant)
            icon.setColorFilter(color)
            label.setTextColor(color)
        }
    }
}
