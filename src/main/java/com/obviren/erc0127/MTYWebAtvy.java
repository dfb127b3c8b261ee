package com.obviren.erc0127;

import androidx.appcompat.app.AppCompatActivity;

public class MTYWebAtvy extends AppCompatActivity {
}
