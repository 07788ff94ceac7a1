/*
 * Shows the licence layout, using BaseActivity's home-as-up setting; it has no logic of its own.
 */
package br.com.wellaren.lib_devmobility.prestador.ui;

import android.os.Bundle;

import br.com.wellaren.lib_devmobility.prestador.BaseActivity;
import br.com.wellaren.lib_devmobility.prestador.R;

/** The licence text. */
public class LicenseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setDisplayHomeAsUpEnabled(true, true);
    }
}
