package ru.obvolix.board;

//
// R 类，用于存放资源 ID
//
public final class R {
    private R() {}

    //
    // mipmap 资源类
    // 存放图标等资源
    //
    public static final class mipmap {
        private mipmap() {}

        //
        // board 图标资源 ID
        //
        public static int board_icon = 0x7f080000;
    }
}
