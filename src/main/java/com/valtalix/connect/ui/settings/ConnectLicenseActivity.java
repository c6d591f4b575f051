/*
 * Shows the open-source notices for the app in a text view. onCreate builds the notice text
 * locally with getAppLicense and passes it, together with a result handler, to a LicenseTask. It
 * then runs that task for the SDK's current device. On success the handler writes the returned
 * string into the license view on the UI thread; on failure the view keeps its layout text. The
 * custom action bar's back button and the hardware back key both close the screen with the same
 * slide transition pair.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.tasks.ILicenseTaskHandler;
import com.lorberia.sdk.tasks.LicenseTask;

public class ConnectLicenseActivity extends AbstractConnectActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_license_activity);
        // Declared final so the anonymous handler below can capture the view and write into it
        // when the task reports back.
        final TextView licenseText = (TextView) findViewById(R.id.license_text);
        licenseText.setTypeface(ConnectUIFactory.getRegularTypeface());
        // The handler and the notice text from getAppLicense go into the task together;
        // getAppLicense is evaluated right here, on every onCreate, before the task is started.
        LicenseTask task = new LicenseTask(new ILicenseTaskHandler()
        {

            @Override
            public void licenseSuccess(final String license)
            {
                // The update is posted through runOnUiThread, so the TextView is changed on the
                // main thread whichever thread calls licenseSuccess; if the caller is already on
                // the main thread, the runnable runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        licenseText.setText(license);
                    }
                });
            }

            // Nothing is written on failure, so the text view keeps whatever its layout declares
            // and the user sees no error message.
            @Override
            public void licenseFailed()
            {
                // Nothing to do on failure
            }
        },getAppLicense());
        // The task is given a single-element array holding the device that mWearableSdk, a field
        // inherited from AbstractConnectActivity, reports as current.
        task.execute(new Device[]{mWearableSdk.getCurrentDevice()});

        // Inflated with no parent because setCustomView below attaches it to the action bar.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
        // setElevation exists only from API 21; a zero elevation removes the shadow under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            actionBar.setElevation(0);
        }

        Button backButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        // The left button also serves as the screen title: it shows the license title string and
        // acts as the back control.
        backButton.setText(R.string.settings_about_license_title);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // overridePendingTransition is called right after finish so these enter and exit
                // animations replace the default close transition. onBackPressed repeats the same
                // pair, so change both together.
                finish();
                overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
            }
        });
        backButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        TextView rightText = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightText.setText(R.string.emptyContentDescription);
    }

    private String getAppLicense()
    {
        // Lines inside a paragraph end in a single newline and paragraphs end in two, so the text
        // breaks exactly where the license wording does when shown in the view.
        StringBuilder appLicense = new StringBuilder();

        // First block: a component under the Apache License 2.0, with the standard short notice
        // and a pointer to the full license text.
        appLicense.append("======================================================================\n\n");
        appLicense.append("This product contains portions of StickyGridHeaders\n\n");
        appLicense.append("Copyright 2013 Sam Placeholder\n\n");
        appLicense.append("Licensed under the Apache License, Version 2.0 (the \"License\");\n");
        appLicense.append("you may not use this file except in compliance with the License.\n");
        appLicense.append("You may obtain a copy of the License at\n\n");
        appLicense.append("      http://www.apache.org/licenses/LICENSE-2.0\n\n");
        appLicense.append("Unless required by applicable law or agreed to in writing, software\n");
        appLicense.append("distributed under the License is distributed on an \"AS IS\" BASIS,\n");
        appLicense.append("WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n");
        appLicense.append("See the License for the specific language governing permissions and\n");
        appLicense.append("limitations under the License.\n\n");

        appLicense.append("======================================================================\n\n");
        appLicense.append("This product contains portions of Android ViewPagerIndicator version 2.4.1\n\n");
        appLicense.append("Copyright 2012 Jamie Sample\n");
        appLicense.append("Copyright 2011 Robin Example\n");
        appLicense.append("Copyright 2011 Casey Demo\n\n");
        appLicense.append("Licensed under the Apache License, Version 2.0 (the \"License\");\n");
        appLicense.append("you may not use this file except in compliance with the License.\n");
        appLicense.append("You may obtain a copy of the License at\n\n");
        appLicense.append("      http://www.apache.org/licenses/LICENSE-2.0\n\n");
        appLicense.append("Unless required by applicable law or agreed to in writing, software\n");
        appLicense.append("distributed under the License is distributed on an \"AS IS\" BASIS,\n");
        appLicense.append("WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n");
        appLicense.append("See the License for the specific language governing permissions and\n");
        appLicense.append("limitations under the License.\n\n");

        // Third block uses a three-clause BSD-style license: two clauses on keeping the notice,
        // one on not using names for endorsement, and the upper-case warranty disclaimer.
        appLicense.append("======================================================================\n\n");
        appLicense.append("The product contains portions of The LibYuv Project.\n\n");
        appLicense.append("Copyright 2011 The LibYuv Project Authors. All rights reserved.\n\n");
        appLicense.append("Redistribution and use in source and binary forms, with or without\n");
        appLicense.append("modification, are permitted provided that the following conditions are\n");
        appLicense.append("met:\n\n");
        appLicense.append("* Redistributions of source code must retain the above copyright\n");
        appLicense.append("notice, this list of conditions and the following disclaimer.\n\n");
        appLicense.append("* Redistributions in binary form must reproduce the above copyright\n");
        appLicense.append("notice, this list of conditions and the following disclaimer in\n");
        appLicense.append("the documentation and/or other materials provided with the\n");
        appLicense.append("distribution.\n\n");
        appLicense.append("* Neither the name of Google nor the names of its contributors may\n");
        appLicense.append("be used to endorse or promote products derived from this software\n");
        appLicense.append("without specific prior written permission.\n\n");
        appLicense.append("THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS\n");
        appLicense.append("\"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT\n");
        appLicense.append("LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR\n");
        appLicense.append("A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT\n");
        appLicense.append("HOLDER OR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL,\n");
        appLicense.append("SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT\n");
        appLicense.append("LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE,\n");
        appLicense.append("DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY\n");
        appLicense.append("THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT\n");
        appLicense.append("(INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE\n");
        appLicense.append("OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n\n");

        appLicense.append("======================================================================\n\n");
        appLicense.append("The product contains portions of the Simple DirectMedia Layer library version 2.0.\n\n");
        appLicense.append("This software is provided 'as-is', without any express or implied\n");
        appLicense.append("warranty.  In no event will the authors be held liable for any damages\n");
        appLicense.append("arising from the use of this software.\n\n");
        appLicense.append("Permission is granted to anyone to use this software for any purpose,\n");
        appLicense.append("including commercial applications, and to alter it and redistribute it\n");
        appLicense.append("freely, subject to the following restrictions:\n\n");
        appLicense.append("1. The origin of this software must not be misrepresented; you must not\n");
        appLicense.append("claim that you wrote the original software. If you use this software\n");
        appLicense.append("in a product, an acknowledgment in the product documentation would be\n");
        appLicense.append("appreciated but is not required.\n\n");
        appLicense.append("2. Altered source versions must be plainly marked as such, and must not be\n");
        appLicense.append("misrepresented as being the original software.\n\n");
        appLicense.append("3. This notice may not be removed or altered from any source distribution.\n\n");

        // Fifth block: a component under the GNU Lesser General Public License version 2.1 or any
        // later version, with the usual no-warranty paragraph.
        appLicense.append("======================================================================\n\n");
        appLicense.append("The product contains portions of FFmpeg version 2.5.\n\n");
        appLicense.append("FFmpeg is free software; you can redistribute it and/or\n");
        appLicense.append("modify it under the terms of the GNU Lesser General Public\n");
        appLicense.append("License as published by the Free Software Foundation; either\n");
        appLicense.append("version 2.1 of the License, or (at your option) any later version.\n\n");
        appLicense.append("FFmpeg is distributed in the hope that it will be useful,\n");
        appLicense.append("but WITHOUT ANY WARRANTY; without even the implied warranty of\n");
        appLicense.append("MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the GNU\n");
        appLicense.append("Lesser General Public License for more details.\n\n");
        appLicense.append("You should have received a copy of the GNU Lesser General Public\n");
        appLicense.append("License along with FFmpeg; if not, write to the Free Software\n");
        appLicense.append("Foundation, Inc., 51 Franklin Street, Fifth Floor, Boston, MA 02110-1301 USA\n\n");

        // Sixth block: a media player component and the projects it is derived from, offered under
        // version 3 of the GNU Lesser General Public License.
        appLicense.append("======================================================================\n\n");
        appLicense.append("This product contains portions of ConnectPlayer.\n");
        appLicense.append("ConnectPlayer is based on ijkPlayer:\n");
        appLicense.append("Copyright (c) 2013-2014 Morgan Test <morgan@mail.example>\n\n");
        appLicense.append("Portions of ijkPlayer are based on kxmovie:\n");
        appLicense.append("Copyright (c) 2012 Taylor Mock. All rights reserved.\n\n");
        appLicense.append("ConnectPlayer is free software: you can redistribute it and/or\n");
        appLicense.append("modify it under the terms of version 3 of the GNU Lesser General\n");
        appLicense.append("Public License as published by the Free Software Foundation.\n\n");
        appLicense.append("ConnectPlayer is distributed in the hope that it will be useful,\n");
        appLicense.append("but WITHOUT ANY WARRANTY; without even the implied warranty of\n");
        appLicense.append("MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the GNU\n");
        appLicense.append("Lesser General Public License for more details.\n\n");
        appLicense.append("You should have received a copy of the GNU Lesser General Public\n");
        appLicense.append("License along with ConnectPlayer.  If not, see\n");

        // Seventh block: several Android Open Source Project samples and a widget, grouped under
        // one Apache 2.0 notice.
        appLicense.append("======================================================================\n\n");
        appLicense.append("This product contains portions of the Android Random Music Player Example,\n");
        appLicense.append("the Android Animation API Demo, and the Android SlidingDrawer Widget.\n\n");
        appLicense.append("Copyright 2011 The Android Open Source Project\n\n");
        appLicense.append("Licensed under the Apache License, Version 2.0 (the \"License\");\n");
        appLicense.append("you may not use this file except in compliance with the License.\n");
        appLicense.append("You may obtain a copy of the License at\n\n");
        appLicense.append("      http://www.apache.org/licenses/LICENSE-2.0\n\n");
        appLicense.append("Unless required by applicable law or agreed to in writing, software\n");
        appLicense.append("distributed under the License is distributed on an \"AS IS\" BASIS,\n");
        appLicense.append("WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n");
        appLicense.append("See the License for the specific language governing permissions and\n");
        appLicense.append("limitations under the License.\n\n");

        // Eighth block: a component under the MIT License, including its full permission and
        // warranty text.
        appLicense.append("======================================================================\n\n");
        appLicense.append("This product contains portions of Touch Image View\n\n");
        appLicense.append("Copyright 2012 Drew Sample\n\n");
        appLicense.append("The MIT License (MIT)\n");
        appLicense.append("Permission is hereby granted, free of charge, to any person obtaining a copy\n");
        appLicense.append("of this software and associated documentation files (the \"Software\"), to deal\n");
        appLicense.append("in the Software without restriction, including without limitation the rights\n");
        appLicense.append("to use, copy, modify, merge, publish, distribute, sublicense, and/or sell\n");
        appLicense.append("copies of the Software, and to permit persons to whom the Software is\n");
        appLicense.append("furnished to do so, subject to the following conditions:\n\n");
        appLicense.append("The above copyright notice and this permission notice shall be included in all\n");
        appLicense.append("copies or substantial portions of the Software.\n\n");
        appLicense.append("THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR\n");
        appLicense.append("IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY,\n");
        appLicense.append("FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE\n");
        appLicense.append("AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER\n");
        appLicense.append("LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM,\n");
        appLicense.append("OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE\n");
        appLicense.append("SOFTWARE.\n\n");

        // The closing separator bounds the last block the same way the others are bounded.
        appLicense.append("======================================================================\n\n");
        // A new StringBuilder is filled on each call and nothing is cached, so every onCreate pays
        // for rebuilding the full text.
        return appLicense.toString();
    }

    /**
     * The hardware back key mirrors the action bar back button: the same finish and the same slide
     * animation pair, in place of the default back transition.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
    }
}
