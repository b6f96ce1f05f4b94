/*
 * Names what is being edited in set mode, including each player's hour, minute and second digits
 * and bonus digits.
 */
package com.velleren.happychessclock;

public enum SetState{
    None,
    SetPeriod,
    SetPlayer1_Hour,
    SetPlayer1_MinTens,
    SetPlayer1_MinOnes,
    SetPlayer1_SecTens,
    SetPlayer1_SecOnes,
    SetPlayer2_Hour,
    SetPlayer2_MinTens,
    SetPlayer2_MinOnes,
    SetPlayer2_SecTens,
    SetPlayer2_SecOnes,
    SetPlayer1_BonusTens,
    SetPlayer1_BonusOnes,
    SetPlayer2_BonusTens,
    SetPlayer2_BonusOnes,
    SetBonusMode
}
