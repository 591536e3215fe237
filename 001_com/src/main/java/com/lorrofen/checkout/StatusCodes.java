package com.lorrofen.checkout;

/**
 * Shared integer codes that implementing classes reach by unqualified name. Each constant's name
 * repeats its value.
 */
interface StatusCodes {

    int VALUE_NEG_5  = -5;

    int VALUE_NEG_10 = -10;

    int VALUE_NEG_20 = -20;

    int VALUE_NEG_30 = -30;

    int VALUE_NEG_40 = -40;

    int VALUE_NEG_1 = -1;

    int VALUE_ZERO = 0;

    int VALUE_1000 = 1000;

    int VALUE_2000 = 2000;

    int VALUE_3000 = 3000;

    int VALUE_4000 = 4000;

    int VALUE_4500 = 4500;

    int VALUE_5000 = 5000;

}
