package app.resources;

import com.zenrotro.securetask.R;

/*
Holds a view id resource.

---

保存一个视图 id 资源。

 */
public final class ResourceIds {
    public static final int resId;

    static  {
        // Set once, from the generated R class, when this class is first loaded.
        resId = R.id.girl;
    }
}
