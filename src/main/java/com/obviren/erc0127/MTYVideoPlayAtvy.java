package com.obviren.erc0127;

import androidx.appcompat.app.AppCompatActivity;

public class MTYVideoPlayAtvy extends AppCompatActivity {
}
