package mobile.emsons.View;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import mobile.emsons.Fragment.AddClientFragment;
import mobile.emsons.R;

/**
 * Hosts the form that a dashboard shortcut names in the "fragment" extra, under a toolbar titled
 * with that label. Only "New Client" has a form.
 */
public class AddViewsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addviews);

        String label = getIntent().getStringExtra("fragment");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(label);

        if ("New Client".equals(label) && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new AddClientFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
