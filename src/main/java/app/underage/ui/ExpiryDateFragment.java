/*
 * Lets the user pick an expiry date for an under-age authorization and passes it, along with
 * confirm or deny taps, to an ExpiryDateActions listener. onCreateView validates the challenge
 * argument as the consent screen does and fills in the title, provider and formatted access time
 * from the transaction description. It leaves the confirm button disabled at first. Tapping the
 * date text opens a date picker bounded from today to 365 days ahead, and the picked day is stored
 * as millis at 23:59:59 and shown as dd/MM/yyyy. Closing the dialog enables confirm once the shown
 * text parses in that format.
 */
package app.underage.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import java.text.MessageFormat;
import java.util.Calendar;

import app.support.AppUtils;
import app.support.DateUtils;

import common.util.text.log.AppLog;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.ChallengeUAgeRes;

public class ExpiryDateFragment extends Fragment {

    public static final String TAG = ExpiryDateFragment.class.getSimpleName();
    public ExpiryDateActions listener;
    /**
     * This value stays 0 until onDateSet stores a picked date. The text that enables confirm is
     * set in that same callback.
     */
    public long expiryMillis = 0;
    public CustomTextView titleText;
    public PosteTextView expiryDateText;
    public PosteTextView providerText;
    public PosteTextView accessTimeText;
    public CustomButton confirmButton;
    public CustomButton denyButton;
    public DatePickerDialog datePickerDialog;

    /**
     * The listener is set here as a field, but onAttach replaces it whenever the host activity
     * implements ExpiryDateActions.
     */
    public static ExpiryDateFragment newInstance(ChallengeUAgeRes challenge, ExpiryDateActions listener) {
        Bundle args = new Bundle();
        args.putSerializable("CHALLENGE_KEY", challenge);
        ExpiryDateFragment fragment = new ExpiryDateFragment();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }


    public ExpiryDateFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs after newInstance, so a host activity that implements the interface takes
        // precedence over the listener passed in.
        if (context instanceof ExpiryDateFragment.ExpiryDateActions) {
            listener = (ExpiryDateFragment.ExpiryDateActions) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_expiry_date_underage, container, false);

        if (getArguments() == null || getArguments().getSerializable("CHALLENGE_KEY") == null || !(getArguments().getSerializable("CHALLENGE_KEY") instanceof ChallengeUAgeRes)) {
            AppUtils.handleInvalidData(getActivity());
            getActivity().finish();
            return view;
        }
        ChallengeUAgeRes challenge = (ChallengeUAgeRes) getArguments().getSerializable("CHALLENGE_KEY");

        // The signature and the transaction description are both required, because the description
        // fills every text field below.
        if (challenge == null || challenge.getSignatureSrv() == null || challenge.getTransactionDescriptionUnderAge() == null) {
            AppUtils.handleInvalidData(getActivity());
            getActivity().finish();
            return view;
        }

        titleText = view.findViewById(R.id.title_text);
        providerText = view.findViewById(R.id.provider_text);
        accessTimeText = view.findViewById(R.id.access_time_text);
        expiryDateText = view.findViewById(R.id.expiry_date_text);
        confirmButton = view.findViewById(R.id.confirm_button);
        denyButton = view.findViewById(R.id.deny_button);
        String name = challenge.getTransactionDescriptionUnderAge().getName();
        String surname = challenge.getTransactionDescriptionUnderAge().getSurname();
        // Name and surname are supplied as the first and second MessageFormat arguments of the
        // title resource.
        titleText.setText(MessageFormat.format(getResources().getString(R.string.title_expiry_date), name, surname));
        providerText.setText(challenge.getTransactionDescriptionUnderAge().getServiceProvider());
        // The access time is read as epoch milliseconds. It is shown as hour:minute followed by
        // day, short month name and four-digit year.
        String accessDateFormatted = DateUtils.formatEpochMillis(challenge.getTransactionDescriptionUnderAge().getAccessTime(), "HH:mm dd MMM yyyy");
        accessTimeText.setText(accessDateFormatted);

        expiryDateText.setText(getString(R.string.chose_date));


        // Confirm stays disabled until the dismiss listener sees a valid date in the text.
        confirmButton.setCustomEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The date is delivered before the confirm callback, so the listener already
                    // holds the chosen millis when it handles the confirmation.
                    listener.onExpiryDateSelected(expiryMillis);
                    listener.onConfirmClicked();
                }
            }
        });
        expiryDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onDenyClicked();
                }
            }
        });


        return view;
    }

    public void showDatePicker() {
        // The same instant serves as the dialog's initial selection and as its minimum date.
        final Calendar currentDate = Calendar.getInstance();
        int day = currentDate.get(Calendar.DAY_OF_MONTH);
        int month = currentDate.get(Calendar.MONTH);
        int year = currentDate.get(Calendar.YEAR);
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i_year, int i_month, int i_day) {
                Calendar calendar = Calendar.getInstance();
                // DatePicker months are zero-based, like Calendar's, so they pass straight
                // through. set keeps the current time fields, which the next lines overwrite.
                // MILLISECOND is not reset, so picking a day gives 23:59:59 on that day in the
                // device time zone, plus whatever milliseconds the current instant had.
                calendar.set(i_year, i_month, i_day);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                expiryMillis = calendar.getTimeInMillis();
                AppLog.message("expire datetime in millis: ").append(expiryMillis).toString();
                String expiryDateLog = "expire datetime: " + calendar;
                String expiryDateFormatted = DateUtils.formatEpochMillis(expiryMillis, "dd/MM/yyyy");
                AppLog.concat("date formatted: ", expiryDateFormatted);
                expiryDateText.setText(expiryDateFormatted);

            }
        };
        // The listener must be an Activity here, since it serves as the dialog's context. This
        // holds when it came from onAttach.
        datePickerDialog = new DatePickerDialog(((Activity) listener), onDateSetListener, year, month, day);
        Calendar maxAnnualExpire = Calendar.getInstance();
        // The maximum is today plus 365 days at the current time of day, so even across a leap
        // year the picker reaches exactly 365 days ahead.
        maxAnnualExpire.add(Calendar.DAY_OF_YEAR, 365);
        // The minimum is the current instant, so today is selectable but no earlier day is.
        datePickerDialog.getDatePicker().setMinDate(currentDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(maxAnnualExpire.getTimeInMillis());

        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                // The dialog is dismissed both after a pick and on cancel. After a cancel, the
                // text still holds the placeholder or an earlier pick. Once enabled here, confirm
                // is never disabled again.
                if (expiryDateText.getText() != null && !"".equals(expiryDateText.getText()) && DateUtils.isValidDateFormat(expiryDateText.getText().toString(), "dd/MM/yyyy")) {
                    confirmButton.setCustomEnabled(true);
                }

            }
        });
        datePickerDialog.show();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes button taps after detaching skip the callback rather than
        // reach an activity that is gone.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseAct activity = (BaseAct) getActivity();
        if (activity != null) {
            PosteToolbar toolbar = activity.getToolbar();
            if (toolbar != null) {
                toolbar.setTitleText(getString(R.string.sign_the_badge));
                toolbar.setBackgroundColor(R.color.white);
                toolbar.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * onExpiryDateSelected receives the epoch millis built in onDateSet, and it is called just
     * before onConfirmClicked.
     */
    public interface ExpiryDateActions {
        void onExpiryDateSelected(long millis);

        void onConfirmClicked();

        void onDenyClicked();

    }
}
