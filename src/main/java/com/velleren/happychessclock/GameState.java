package com.velleren.happychessclock;

/** グローバルな状態が入る **/
public enum GameState {
    /** 起動した時の表示準備状態 **/
    Initialized,

    /** 時間が動いている途中でボタンを押して止めている状態 **/
    Paused,

    /** 時間が変化している状態 **/
    Playing,

    /** Setキーが1段階目のときの状態 **/
    Set,

    /** Setキーが2段階目の場合、時間を加減している状態 **/
    AdjustTime,

    /** Setキーが3,4段階目の場合、すぐ元の状態へ戻る **/
    ExitSet,

    EndedNoFreeze,

    /** タイムアップによるゲーム終了状態 **/
    GameOver
}
